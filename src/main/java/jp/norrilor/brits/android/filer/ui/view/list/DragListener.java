/*
 * BaseListAdapter implements this; its guards expect onDragStart before any onDragOver, and
 * onDragEnd last.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

/**
 * Called by DraggableRecyclerView while a row is dragged to a new place.
 */
public interface DragListener {
    boolean canDragAt(int position);

    void onDragStart(int position);

    void onDragOver(int position);

    void onDragEnd();
}
