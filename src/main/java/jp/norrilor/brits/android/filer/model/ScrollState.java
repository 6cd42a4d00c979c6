package jp.norrilor.brits.android.filer.model;

/**
 * Where a list was scrolled to: the first visible position and its offset, or the name of the
 * entry to show once the list is loaded.
 */
public class ScrollState {

    private int position = 0;
    private int offset = 0;
    private String focusName = null;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOffset() {
        return offset;
    }

    public String getFocusName() {
        return focusName;
    }

    public void setFocusName(String focusName) {
        this.focusName = focusName;
    }
}
