/*
 * Lists a directory and each of its ancestors, one row per level, with an icon chosen from the
 * location type that FileChangeObserver reports. setDirectory rebuilds the item list by following
 * getParent from a starting entry until it returns null, tags each entry as device, storage or SD
 * card, and then notifies the RecyclerView. onBindViewHolder later reads those tags to pick an
 * icon and sets the display title. getItem maps a clicked position back to its FileEntry.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.application.FilerApplication;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.service.FileChangeObserver;
import jp.norrilor.brits.android.filer.ui.view.list.BaseViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.ListAdapter;

public class FileHierarchyAdapter extends ListAdapter<RecyclerView.ViewHolder> {

	private final List<HierarchyItem> items = new ArrayList<>();
	private Context context;

	/**
	 * Pairs an entry with location flags that are fixed once, when setDirectory builds the list.
	 */
	private static class HierarchyItem {

		private FileEntry file;
		boolean isDevice = false;
		boolean isStorage = false;
		boolean isSdCard = false;

		private HierarchyItem(final FileEntry file) {
			this.file = file;
		}
	}

	public static class ItemViewHolder extends BaseViewHolder {

		ImageView iconView;
		TextView textView;

		private ItemViewHolder(View root) {
			super(root);
			iconView = root.findViewById(R.id.icon);
			textView = root.findViewById(R.id.text);
		}
	}

	public FileHierarchyAdapter(final Context context) {
		this.context = context.getApplicationContext();
		FileChangeObserver.getInstance(context);
	}

	/**
	 * Position 0 holds the given entry and each next position holds its parent, ending with the
	 * first entry whose getParent is null; a null argument leaves the list empty.
	 */
	public void setDirectory(final FileEntry current) {
		FileEntry dir = current;
		this.items.clear();
		while (dir != null) {
			final HierarchyItem item = new HierarchyItem(dir);
			final int type = FileChangeObserver.getInstance(context).getLocationType(dir);
			if (type == FileChangeObserver.DEVICE) {
				item.isDevice = true;
			} else if (type == FileChangeObserver.STORAGE) {
				item.isStorage = true;
			} else if (type == FileChangeObserver.SD_CARD) {
				// Both flags are set so that binding enters the storage branch and then picks the
				// SD card icon inside it.
				item.isStorage = true;
				item.isSdCard = true;
			}
			items.add(item);
			dir = dir.getParent();
		}

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.list_item_icon_text, parent, false);
		return new ItemViewHolder(root);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		ItemViewHolder handle = (ItemViewHolder)holder;
		HierarchyItem item = items.get(position);

		if (item != null) {
			// The device check comes before the storage check, and an entry with neither flag
			// shows as a plain folder; the device icon depends on whether the app reports a
			// tablet.
			if (item.isDevice) {
				if (FilerApplication.isTablet(context)) {
					handle.iconView.setImageResource(R.drawable.ic_tablet);
				} else {
					handle.iconView.setImageResource(R.drawable.ic_phone);
				}
			} else if (item.isStorage) {
				if (item.isSdCard) {
					handle.iconView.setImageResource(R.drawable.ic_sd_card);
				} else {
					handle.iconView.setImageResource(R.drawable.ic_storage);
				}
			} else {
				handle.iconView.setImageResource(R.drawable.ic_folder);
			}
			handle.textView.setText(FileUtils.getDisplayTitle(context, item.file));
		}
	}

	/**
	 * Throws for any position outside 0 to getItemCount minus one.
	 */
	public FileEntry getItem(int position) {
		return items.get(position).file;
	}
}
