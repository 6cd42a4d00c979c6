/*
 * Shows a directory's ancestry as a row of alternating name and divider items. setPath fills
 * pathItems from root to the given entry, and the count, view type and lookup methods all map row
 * positions onto that list. Even positions are entries and odd positions are dividers.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.ui.view.list.BaseViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.ListAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class BreadcrumbAdapter extends ListAdapter<RecyclerView.ViewHolder> {

    public static class BreadcrumbViewHolder extends BaseViewHolder {
        TextView label;

        public BreadcrumbViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.text);
        }
    }

    /**
     * Ordered root first and current entry last. Row position p shows the entry at index p / 2.
     */
    private final List<FileEntry> pathItems = new ArrayList<>();

    private Context appContext;

    public BreadcrumbAdapter(Context context)
    {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Walks the parent chain up from the given entry, then reverses it so the root comes first. A
     * null path leaves the list empty, which gives zero rows.
     */
    public void setPath(FileEntry path) {
        pathItems.clear();
        while (path != null) {
            pathItems.add(path);
            path = path.getParent();
        }
        Collections.reverse(pathItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (pathItems.size() == 0) {
            return 0;
        }
        // Each entry has one divider after it except the last. For example, 3 entries give 3 * 2 -
        // 1 = 5 rows: entry, divider, entry, divider, entry.
        return pathItems.size() * 2 - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root;
        // The view type comes from getItemViewType. Type 0 is a name row and any other type is a
        // divider row.
        if (viewType == 0) {
            root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_bread, parent, false);
        } else {
            root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_bread_divider, parent, false);
        }
        return new BreadcrumbViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BreadcrumbViewHolder h = (BreadcrumbViewHolder) holder;
        // Only name rows get a label. Divider rows are bound with nothing but the base call.
        if (getItemViewType(position) == 0) {
            int pathPos = position / 2;
            FileEntry file = pathItems.get(pathPos);
            h.label.setText(FileUtils.getDisplayTitle(appContext, file));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? 0 : 1;
    }

    /**
     * Integer division also maps a divider to the entry before it. For example, position 3 gives
     * index 1.
     */
    public FileEntry getEntryAt(int position) {
        int pathPos = position / 2;
        return pathItems.get(pathPos);
    }
}
