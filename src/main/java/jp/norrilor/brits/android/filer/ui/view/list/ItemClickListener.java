/*
 * ListAdapter calls these from its click handler only while no action mode runs; positions are
 * adapter positions.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

/**
 * Receives clicks on list items by adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);

    /**
     * Returns true when the long click has been handled here. Otherwise the adapter may start
     * selecting items.
     */
    boolean onItemLongClick(int position);
}
