package jp.norrilor.brits.android.filer.model;

/**
 * A visited location with the scroll state it had when it was left.
 */
public class HistoryEntry {

    private BrowseState location;
    private ScrollState scrollState;

    public BrowseState getLocation() {
        return location;
    }

    public void setLocation(BrowseState location) {
        this.location = location;
    }

    public ScrollState getScrollState() {
        return scrollState;
    }

    public void setScrollState(ScrollState scrollState) {
        this.scrollState = scrollState;
    }
}
