/*
 * BaseViewHolder reports clicks to clickHandler, which sends them to the item click listener or,
 * while actionMode is set, toggles selection through setItemSelected. The first selection starts
 * an ActionMode on the attached RecyclerView with actionModeCallback. That callback forwards to
 * the MultiChoiceModeListener and, when the mode is destroyed, clears actionMode and the
 * selection. selectedKeys is the shared selection state, read by isItemSelected and trimmed by
 * notifyDataChanged. Subclasses must call super.onBindViewHolder for clicks to reach clickHandler,
 * and should call notifyDataChanged after changing their items.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * RecyclerView adapter with item clicks and a multiple choice mode like a ListView's: a long click
 * starts the action mode through the MultiChoiceModeListener, clicks then toggle items, and
 * finishing the mode clears the selection. Selected items are kept by getItemKey, so a selection
 * follows its items when the positions change.
 */
public abstract class ListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Insertion-ordered, so keys stay in the order items were selected.
     */
    private final Set<String> selectedKeys = new LinkedHashSet<>();
    private ItemClickListener itemClickListener;
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;
    private RecyclerView recyclerView;
    /**
     * Set while an action mode runs and cleared in onDestroyActionMode; clickHandler reads it to
     * choose between clicking and selecting.
     */
    private ActionMode actionMode;

    /**
     * Set on every BaseViewHolder. While the action mode runs, clicks toggle the selection instead
     * of reaching the item click listener.
     */
    private final ItemClickListener clickHandler = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (actionMode != null) {
                toggleSelection(position);
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onItemLongClick(int position) {
            if (actionMode != null) {
                toggleSelection(position);
                return true;
            }
            // A listener that handles the long click itself keeps the action mode from starting.
            if (itemClickListener != null && itemClickListener.onItemLongClick(position)) {
                return true;
            }
            // Without a MultiChoiceModeListener there is no mode to start, so the long click is
            // left unconsumed.
            if (multiChoiceModeListener == null || !isItemSelectable(position)) {
                return false;
            }
            setItemSelected(position, true);
            // setItemSelected tries to start the mode. If it could not, actionMode is still null
            // and the long click is reported as unhandled.
            return actionMode != null;
        }
    };

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // These run only for a mode started in setItemSelected, which requires
            // multiChoiceModeListener to be set.
            return multiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            multiChoiceModeListener.onDestroyActionMode(mode);
            // Clearing here covers every way the mode ends, including the back key and
            // actionMode.finish in setItemSelected. With actionMode null, clicks go to the item
            // click listener again.
            actionMode = null;
            clearSelection();
        }
    };

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        this.multiChoiceModeListener = listener;
    }

    /**
     * Headers and other rows that cannot be selected return false.
     */
    public boolean isItemSelectable(int position) {
        return true;
    }

    /**
     * Key that identifies the item at the position in the selection. Null means the item cannot
     * be selected.
     */
    public String getItemKey(int position) {
        // The default key is the position, so a selection stays with positions when items move,
        // unless a subclass overrides this as BaseListAdapter does with item ids.
        return Integer.toString(position);
    }

    public boolean isItemSelected(int position) {
        String key = getItemKey(position);
        return key != null && selectedKeys.contains(key);
    }

    /**
     * Selecting an item while a MultiChoiceModeListener is set starts the action mode first, as
     * ListView does; if it cannot start, nothing is selected. Unselecting the last item finishes
     * the mode.
     */
    public void setItemSelected(int position, boolean selected) {
        String key = getItemKey(position);
        // Asking for the state an item already has changes nothing, so selectAll neither repeats
        // onItemCheckedStateChanged nor rebinds items already selected.
        if (key == null || !isItemSelectable(position) || selectedKeys.contains(key) == selected) {
            return;
        }
        if (selected && actionMode == null && multiChoiceModeListener != null) {
            // The mode belongs to the activity's window, which the list is part of.
            actionMode = recyclerView != null ? recyclerView.startActionMode(actionModeCallback) : null;
            if (actionMode == null) {
                return;
            }
        }
        if (selected) {
            selectedKeys.add(key);
        } else {
            selectedKeys.remove(key);
        }
        notifyItemChanged(position);
        if (actionMode != null) {
            // The key is already added or removed here, so getSelectedCount inside the callback
            // counts the change.
            multiChoiceModeListener.onItemCheckedStateChanged(actionMode, position, getItemId(position), selected);
            if (selectedKeys.isEmpty()) {
                // Finishing leads to onDestroyActionMode, which clears the selection and
                // actionMode.
                actionMode.finish();
            }
        }
    }

    private void toggleSelection(int position) {
        setItemSelected(position, !isItemSelected(position));
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    public void selectAll() {
        // Example: with a MultiChoiceModeListener, row 0 starts the mode and later rows join it.
        // If the mode cannot start, every row returns early and nothing is selected. Without a
        // listener, rows are selected with no mode.
        for (int i = 0, count = getItemCount(); i < count; i++) {
            setItemSelected(i, true);
        }
    }

    public void clearSelection() {
        // Neither ends the action mode nor reports onItemCheckedStateChanged; it only empties the
        // keys and rebinds every row.
        selectedKeys.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops selected keys whose items are gone. A running action mode is invalidated when that
     * changes the selection.
     */
    protected void refreshSelection() {
        if (selectedKeys.isEmpty()) {
            return;
        }
        // Example: with keys a, b and c selected and item b gone, the set built here lacks b.
        // retainAll drops it and returns true, and the mode is invalidated so its menu is prepared
        // again.
        Set<String> keys = new HashSet<>();
        for (int i = 0, count = getItemCount(); i < count; i++) {
            if (isItemSelectable(i)) {
                keys.add(getItemKey(i));
            }
        }
        if (selectedKeys.retainAll(keys) && actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * Rebinds the rows that cannot be selected, such as headers showing counts.
     */
    protected void refreshHeaders() {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            if (!isItemSelectable(i)) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Like notifyDataSetChanged, after dropping the selection of items that are gone.
     */
    public void notifyDataChanged() {
        refreshSelection();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Holders of other types get no click handling.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).setItemClickListener(clickHandler);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setItemSelected has a view to start the action mode from.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared only when detaching from the view it is kept for, so a newer attachment is not
        // lost.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }
}
