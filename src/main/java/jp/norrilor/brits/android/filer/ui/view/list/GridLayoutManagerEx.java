/*
 * setColumnWidth stores the width and asks for a layout. Every layout pass then recomputes the
 * span count before the grid lays out its rows.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose span count follows the list width: as many columns of the set width as fit, and at
 * least one. Example: 1080 px wide with 320 px columns gives 3 spans.
 */
public class GridLayoutManagerEx extends GridLayoutManager {
    private int columnWidth = 0;

    public GridLayoutManagerEx(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A width of 0 or less keeps the span count given to the constructor.
     */
    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only the width inside the padding counts: 1080 px with 24 px on each side leaves 1032,
        // and 1032 / 320 is 3.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A width of 0, as before the view is measured, keeps the current span count.
        if (columnWidth > 0 && width > 0) {
            // A column wider than the list gives 0 by integer division, and max raises it to 1.
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
