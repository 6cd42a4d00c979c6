/*
 * Backs a RecyclerView of bookmark rows (storage volumes, saved folders, searches and fixed menu
 * entries) from an in-memory list whose order is the display order. getItemViewType reduces each
 * Bookmark type code to one of three view types (0 icon row, 1 text row, 2 divider), and
 * onCreateViewHolder and onBindViewHolder switch on the same three numbers, so all three must
 * change together. Hidden and selected state come from BaseListAdapter through isItemHidden and
 * isItemSelected, and the base class reaches insertions and removals through onInsertItem and
 * onRemoveItem.
 */
package jp.norrilor.brits.android.filer.ui.bookmark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.ui.view.list.BaseListAdapter;
import jp.norrilor.brits.android.filer.ui.view.list.BaseViewHolder;

public class BookmarkAdapter extends BaseListAdapter {
	// ブックマークアイテムの種類
	static final int TYPE_FOLDER = 20;
	static final int TYPE_SEARCH = 40;
	static final int TYPE_STORAGE = 50;
	static final int TYPE_EXTERNALSTORAGE = 51;
	/**
	 * TYPE_BOOKMARK_MANAGER and TYPE_SETTING become text rows and TYPE_DIVIDER a divider; every
	 * other value, TYPE_FOLDER included, gets the icon row.
	 */
	static final int TYPE_BOOKMARK_MANAGER = 90;
	static final int TYPE_SETTING = 91;
	static final int TYPE_DIVIDER = 99;

	private final List<Bookmark> items = new ArrayList<>();
	/**
	 * Selects the icon-row layout: list_item_bookmark when true, list_item_icon_text when false.
	 */
	private boolean bookmarkMode;

	private static class TextItemHolder extends BaseViewHolder {
		TextView textView;

		private TextItemHolder(View v){
			super(v);

			textView = v.findViewById(R.id.text);
		}
	}

	/**
	 * Dividers carry no data, so this holder extends the plain RecyclerView holder and is never
	 * bound.
	 */
	private static class DividerHolder extends RecyclerView.ViewHolder {
		private DividerHolder(View v){
			super(v);
		}
	}

	private static class IconItemHolder extends BaseViewHolder {
		ImageView iconView;
		TextView textView;
		View selectorView;

		private IconItemHolder(View v){
			super(v);

			iconView = v.findViewById(R.id.icon);
			textView = v.findViewById(R.id.text);
			selectorView = v.findViewById(R.id.selector);
		}
	}

	public BookmarkAdapter(boolean bookmarkMode){
		super();
		this.bookmarkMode = bookmarkMode;
	}

	private void bindIconItem(IconItemHolder vh, Bookmark item, boolean isSelected){
		vh.textView.setText(item.getName());
		vh.selectorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

		// Only the storage, removable storage and search types get their own icon; folders and any
		// unknown type fall to the folder icon.
		switch (item.getType()) {
			case TYPE_STORAGE:
				vh.iconView.setImageResource(R.drawable.ic_storage);
				break;
			case TYPE_EXTERNALSTORAGE:
				vh.iconView.setImageResource(R.drawable.ic_sd_card);
				break;
			case TYPE_SEARCH:
				vh.iconView.setImageResource(R.drawable.ic_action_search);
				break;
			default:
				vh.iconView.setImageResource(R.drawable.ic_folder);
				break;
		}
	}

	private void bindTextItem(TextItemHolder vh, Bookmark item){
		vh.textView.setText(item.getName());
	}

	@Override
	protected void onRemoveItem(Object item) {
		removeItem((Bookmark)item);
	}

	@Override
	protected void onInsertItem(Object item, int pos) {
		insertItem((Bookmark)item, pos);
	}

	/**
	 * Does not notify the RecyclerView; callers add a batch and then call notifyDataSetChanged, as
	 * the fragment's reload does.
	 */
	public void addItem(Bookmark item){
		items.add(item);
	}

	protected void insertItem(Bookmark item, int idx) {
		items.add(idx, item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeId) {
		RecyclerView.ViewHolder holder;
		View v;
		// typeId is the value returned by getItemViewType: 2 divider, 1 text row, anything else an
		// icon row.
		if(typeId == 2){
			v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.list_item_divider, viewGroup, false);
			holder = new DividerHolder(v);
		}else if(typeId == 1){
			v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.list_item_text, viewGroup, false);
			holder = new TextItemHolder(v);
		}else{
			if(bookmarkMode){
				v = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.list_item_bookmark, viewGroup, false);
				holder = new IconItemHolder(v);
			}else{
				v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_icon_text, viewGroup, false);
                holder = new IconItemHolder(v);
            }
		}

		return holder;
	}

	@Override
	public  void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		// The base class binds first, so its per-row handling applies before the contents are set
		// here.
		super.onBindViewHolder(holder, pos);

		Bookmark item = items.get(pos);
		if(item == null){
			return;
		}

		boolean isSelected;
		// A hidden row keeps its space as INVISIBLE and its contents are left unbound; a recycled
		// holder can therefore still show an earlier item's text.
		if(isItemHidden(pos)){
			holder.itemView.setVisibility(View.INVISIBLE);
		}else{
			holder.itemView.setVisibility(View.VISIBLE);

			if(holder.getItemViewType() == 2){
			    // DividerHolderの場合は何もしない
				return;
			}else if(holder.getItemViewType() == 1){
				bindTextItem((TextItemHolder)holder, item);
			}else if(holder.getItemViewType() == 0){
				// 選択状態かどうかのチェック
				isSelected = isItemSelected(pos);
				bindIconItem((IconItemHolder)holder, item, isSelected);
			}
		}
	}

	protected void removeItem(Bookmark item) {
		// List.remove(Object) drops only the first element equal to item; nothing is notified
		// here.
		items.remove(item);
	}

	@Override
	public long getItemId(int pos) {
		Bookmark item = getItem(pos);
		// A null entry reports id 0, so several null entries would share an id.
		return (item == null) ? 0 : item.getId();
	}

	/**
	 * アイテムの種類に応じたビュータイプを返す
	 */
	@Override
    public int getItemViewType(int pos) {
        // getItem throws for a position outside the list; only a null element reaches the default
        // icon type.
        Bookmark item = getItem(pos);
        if (item != null) {
            if (item.getType() == TYPE_DIVIDER) {
                return 2;
            }else if (item.getType() == TYPE_BOOKMARK_MANAGER || item.getType() == TYPE_SETTING) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public Bookmark getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Unlike addItem, clearing notifies at once, so the view shows an empty list until the caller
     * re-adds and notifies.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it alter the adapter without
     * notifying.
     */
    public List<Bookmark> getItems(){
        return items;
    }
    /**
     * Scans every position in order, so the result keeps display order; with nothing selected it
     * is empty.
     */
    public List<Bookmark> getSelectedItems(){
        List<Bookmark> list = new ArrayList<>();
        int size = getItemCount();

        for (int i = 0; i < size; i ++) {
            if (isItemSelected(i)) {
                list.add(getItem(i));
            }
        }

        return list;
    }
}
