/*
 * Registers itself as the item view's click and long-click listener and passes each click on with
 * its adapter position. ListAdapter turns these into item clicks or selection changes.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that forwards clicks and long clicks on its item view to the listener its adapter
 * sets when binding.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    private ItemClickListener listener;

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // getBindingAdapterPosition is NO_POSITION while the holder is being removed or has no
        // adapter position; such clicks are dropped.
        int position = getBindingAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getBindingAdapterPosition();
        // Without a listener or a position, false leaves the long click unconsumed.
        return listener != null && position != RecyclerView.NO_POSITION
                && listener.onItemLongClick(position);
    }
}
