/*
 * setSwipeChildren stores view ids. canChildScrollUp, which SwipeRefreshLayout asks before
 * starting a pull, looks each id up below this layout and blocks the pull while any shown one can
 * still scroll toward its top.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout over several children, such as a list and its empty view. A pull starts a
 * refresh only when none of the shown children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids of the descendants to check. They are looked up on every check, so views that are
     * replaced later are still found.
     */
    public void setSwipeChildren(int... ids) {
        swipeChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set, the check is the one SwipeRefreshLayout makes itself.
        if (swipeChildIds.length == 0) {
            return super.canChildScrollUp();
        }
        for (int id : swipeChildIds) {
            View child = findViewById(id);
            // Missing or hidden views are skipped. Example: a hidden list and a shown empty view
            // already at its top give false, so the pull refreshes.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
