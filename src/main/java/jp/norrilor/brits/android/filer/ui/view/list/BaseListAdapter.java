/*
 * Subclasses supply getItem and remove or insert an item in their data, and the drag callbacks use
 * these to carry the dragged item along. onDragStart records the item and its row, and each
 * onDragOver moves it with notifyItemMoved. onDragEnd clears the state, rebinds the row and tells
 * the ItemListener if the final row differs from the first. Selection keys are item ids turned
 * into strings, so a selected item keeps its selection when a drag moves it.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List adapter whose items can be dragged to a new place in a DraggableRecyclerView. While a row
 * is dragged its item moves with the finger and is hidden, so the gap shows where it will land.
 * Selected items are kept by item id.
 */
public abstract class BaseListAdapter extends ListAdapter<RecyclerView.ViewHolder> implements DragListener {

    /**
     * Told when a drag has moved an item, so the new order can be saved.
     */
    public interface ItemListener {
        void onItemMoved();
    }

    private ItemListener itemListener;
    /**
     * Non-null only between onDragStart and onDragEnd; the two positions are NO_POSITION outside a
     * drag.
     */
    private Object draggedItem = null;
    private int dragStartPosition = RecyclerView.NO_POSITION;
    private int dragPosition = RecyclerView.NO_POSITION;

    public abstract Object getItem(int position);

    protected abstract void onRemoveItem(Object item);

    protected abstract void onInsertItem(Object item, int position);

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * True only for the row of the item being dragged.
     */
    public boolean isItemHidden(int position) {
        return draggedItem != null && position == dragPosition;
    }

    @Override
    public String getItemKey(int position) {
        return Long.toString(getItemId(position));
    }

    @Override
    public boolean canDragAt(int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    public void onDragStart(int position) {
        draggedItem = getItem(position);
        dragStartPosition = position;
        dragPosition = position;
        // Rebinds the row so its binding can read isItemHidden, which is now true for it.
        notifyItemChanged(position);
    }

    /**
     * Moves the dragged item to the row under the finger.
     */
    @Override
    public void onDragOver(int position) {
        if (draggedItem == null || position == dragPosition) {
            return;
        }
        // Example: dragging from row 2 over row 5 removes the item, inserts it at 5, animates 2 to
        // 5 and sets dragPosition to 5. Moving back over row 4 then moves it from 5 to 4.
        onRemoveItem(draggedItem);
        onInsertItem(draggedItem, position);
        notifyItemMoved(dragPosition, position);
        dragPosition = position;
    }

    @Override
    public void onDragEnd() {
        if (draggedItem == null) {
            return;
        }
        // Only the final row is compared with the first, so an item dragged away and back to its
        // start reports no move.
        boolean moved = dragPosition != dragStartPosition;
        int position = dragPosition;
        // The state is cleared before notifyItemChanged, so the rebind finds isItemHidden false
        // and shows the row again.
        draggedItem = null;
        dragStartPosition = RecyclerView.NO_POSITION;
        dragPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(position);
        if (moved && itemListener != null) {
            itemListener.onItemMoved();
        }
    }
}
