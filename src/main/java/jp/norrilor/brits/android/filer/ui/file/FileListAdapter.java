/*
 * Backs a RecyclerView file browser that shows folders and files as two groups, each preceded by a
 * count header. Entries arrive through add and sort, which put them into separate folder and file
 * lists guarded by one lock, and every position lookup recomputes header offsets from those list
 * sizes. getItemViewType separates header rows (1) from entry rows (0), and onCreateViewHolder
 * inflates a layout for that type and the current viewMode. onBindViewHolder either fills a header
 * or runs bindItem's fixed sequence of text, overlay, alpha, visibility and tint steps. Selection
 * state comes from the ListAdapter base through isItemSelected.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.ui.view.list.BaseViewHolder;
import jp.norrilor.brits.android.filer.ui.view.list.ListAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileListAdapter extends ListAdapter<RecyclerView.ViewHolder> {
    protected Context appContext;
    protected AppPreferences preferences;
    // 0: list, 1: detailed list, 2: grid
    protected int viewMode = 0;

    /**
     * Rows for F folders and N files: position 0 is the folder header, 1..F are folders, F+1 is
     * the file header and files start at F+2; with no folders, position 0 is the file header and
     * files start at 1. For example, 3 folders and 2 files give 7 rows, with the files at 5 and 6.
     */
    private final List<FileEntry> folders = new ArrayList<>();
    private final List<FileEntry> files = new ArrayList<>();

    /**
     * Set in initResources from the passed context, so dates and times follow that context's
     * locale and 12/24-hour setting.
     */
    private DateFormat dateFormat, timeFormat;

    /**
     * Resolved theme colors, read by applyTint when it tints icons.
     */
    private int folderColor, iconColor, accentColor;

    /**
     * Guards both lists; every method that reads their sizes or indices synchronizes on it, so the
     * counts and offsets within one call come from the same contents.
     */
    private final Object lock = new Object();

    protected FileListAdapter(Context context) {
        initResources(context);
    }

    /**
     * The base notifyDataChanged runs after the new preferences are stored, so the refresh that
     * follows sees the current extension setting.
     */
    public void setPreferences(AppPreferences preferences) {
        this.preferences = preferences;
        notifyDataChanged();
    }

    public void clear() {
        synchronized (lock) {
            files.clear();
            folders.clear();
        }
        // The lists are emptied under the lock, and the base-class header and selection refresh
        // runs after it is released.
        refreshHeaders();
        refreshSelection();
    }

    /**
     * Position 0 with at least one folder shows the folder count; any other header, including
     * position 0 when there are no folders, shows the file count. For example, 0 folders and 4
     * files put the "files" plural for 4 at position 0. The border is hidden on the first header
     * and in grid mode, so only the file header below a folder group shows it in list modes.
     */
    private void updateHeader(HeaderViewHolder holder, int position) {
        synchronized (lock) {
            String info;
            TextView textView;
            if (position == 0 && folders.size() > 0) {
                int count = folders.size();
                info = appContext.getResources().getQuantityString(R.plurals.folders, count, count);
                textView = holder.fileNameText;
            } else {
                int count = files.size();
                info = appContext.getResources().getQuantityString(R.plurals.files, count, count);
                textView = holder.fileNameText;
            }
            textView.setText(info);
            if (holder.border != null) {
                holder.border.setVisibility(position <= 0 || viewMode == 2 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Each list is sorted on its own, so folders stay ahead of files whatever the comparator
     * orders; nothing is refreshed here, so the caller must trigger a rebind.
     */
    public void sort(Comparator<FileEntry> comparator) {
        synchronized (lock) {
            Collections.sort(folders, comparator);
            Collections.sort(files, comparator);
        }
    }

    /**
     * Only the list is updated; positions shift but no change is announced to the RecyclerView.
     */
    public void add(FileEntry entry) {
        synchronized (lock) {
            (entry.isDirectory() ? folders : files).add(entry);
        }
    }

    /**
     * The application context is kept for later string and color lookups, while the formats and
     * theme colors come from the passed context and its theme. Passing true to resolveAttribute
     * follows references, so data holds the final color value; a fresh TypedValue is used for each
     * attribute.
     */
    public void initResources(Context context) {
        appContext = context.getApplicationContext();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Resources.Theme theme = context.getTheme();

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;

        typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.folderColor, typedValue, true);
        folderColor = typedValue.data;

        typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.iconColor, typedValue, true);
        iconColor = typedValue.data;
    }

    /**
     * Overridable hook called from updateVisibility; this version only sets the type icon on
     * avatar and makes it visible.
     */
    protected void bindIcon(FileViewHolder holder, FileEntry entry) {
        setIcon(holder.avatar, entry);
    }

    /**
     * Adds one header for each non-empty group, so 3 folders and 0 files give 4 rows, and two
     * empty lists give 0.
     */
    @Override
    public int getItemCount() {
        synchronized (lock) {
            int count = 0;
            if (files.size() > 0) {
                count += 1;
            }
            if (folders.size() > 0) {
                count += 1;
            }
            return count + files.size() + folders.size();
        }
    }

    /**
     * This is the inverse of getItem, using the same offsets. indexOf matches by equals, and -1
     * means the entry is in neither list. Example: with 3 folders, files.get(1) maps to 1 + 5 = 6.
     */
    public int getPosition(FileEntry entry) {
        synchronized (lock) {
            int fileOffset = folders.size();
            if (fileOffset > 0) {
                fileOffset += 2; // folder header + file header
            } else {
                fileOffset = 1;
            }
            int position = folders.indexOf(entry);
            if (position >= 0) {
                return position + 1;
            }
            position = files.indexOf(entry);
            if (position >= 0) {
                return position + fileOffset;
            }
            return -1;
        }
    }

    /**
     * viewType 1 gets a header layout (grid or list). Any other type gets a file layout chosen by
     * viewMode: 2 is grid, 1 is detailed list, and anything else is the plain list.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            int resource = viewMode == 2 ? R.layout.grid_item_header : R.layout.list_item_header;
            View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            return new HeaderViewHolder(view);
        }
        int resource;
        if (viewMode == 2) {
            resource = R.layout.grid_item_file;
        } else if (viewMode == 1) {
            resource = R.layout.list_item_file_detail;
        } else {
            resource = R.layout.list_item_file;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base class binds first. getItem returns null for a position outside both groups, and
        // such a row is left unbound.
        if (holder.getItemViewType() == 0) {
            FileEntry entry = getItem(position);

            if (entry != null) {
                boolean isSelected = isItemSelected(position);
                bindItem((FileViewHolder)holder, entry, isSelected);
            }
        } else {
            updateHeader((HeaderViewHolder)holder, position);
        }
    }

    /**
     * Position 0 is always a header. A second header appears only when both groups are non-empty,
     * at F+1; with 3 folders and 2 files that is position 4.
     */
    @Override
    public int getItemViewType(int position) {
        synchronized (lock) {
            if (position == 0) {
                return 1;
            } else if (files.size() > 0 && folders.size() > 0 && position == (folders.size() + 1)) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public boolean isItemSelectable(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * Headers have no entry, so their key is null.
     */
    @Override
    public String getItemKey(int position) {
        FileEntry entry = getItem(position);
        return entry != null ? entry.getId() : null;
    }

    /**
     * Example with 3 folders and 2 files: fileOffset is 5, so position 2 gives folders.get(1),
     * position 6 gives files.get(1), and positions 0 and 4 (the headers) give null.
     */
    public FileEntry getItem(int position) {
        synchronized (lock) {
            int folderCount = folders.size(), fileOffset;
            if (folderCount > 0) {
                fileOffset = folderCount + 2; // folder header + file header
            } else {
                fileOffset = 1;
            }
            int fileSize = files.size();
            if (position > 0 && position < folderCount + 1) {
                return folders.get(position - 1);
            } else if (position >= fileOffset && position < fileSize + fileOffset) {
                return files.get(position - fileOffset);
            }
            return null;
        }
    }

    private void setIcon(ImageView view, FileEntry entry) {
        // Forced visible because updateVisibility hides the avatar before calling this.
        view.setVisibility(View.VISIBLE);
        int icon = FileUtils.getAvatarIcon(entry.getType());
        view.setImageResource(icon);
    }

    /**
     * Compares by reference, not equals. A directory is checked against the last folder, and
     * anything else against the last file.
     */
    private boolean isLastItem(FileEntry entry) {
        synchronized (lock) {
            if (entry.isDirectory() && !folders.isEmpty()) {
                return folders.get(folders.size() - 1) == entry;
            } else if (!files.isEmpty()) {
                return files.get(files.size() - 1) == entry;
            }
            return false;
        }
    }

    /**
     * Nothing is rebound here; the mode is read when holders are created and bound, so it takes
     * effect on rows created or bound afterwards.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Walks every position, headers included, and keeps those the base reports as selected.
     * getItemCount and getItem take the same lock again, which Java monitors allow for the thread
     * that already holds it.
     */
    public List<FileEntry> getSelectedItems() {
        synchronized (lock) {
            List<FileEntry> list = new ArrayList<>();

            for (int i = 0, count = getItemCount(); i < count; i++) {
                if (isItemSelected(i)) {
                    list.add(getItem(i));
                }
            }

            return list;
        }
    }

    /**
     * Holders are recycled, so each step resets every view it touches instead of assuming
     * defaults. updateVisibility must run before anything that depends on the icons, because it
     * hides them before re-showing the right ones.
     */
    private void bindItem(FileViewHolder holder, FileEntry entry, boolean selected) {
        bindText(holder, entry);
        updateOverlays(holder, entry, selected);
        applyAlpha(holder, entry);
        updateVisibility(holder, entry, selected);
        applyTint(holder, entry, selected);
    }

    private void bindText(FileViewHolder holder, FileEntry entry) {
        holder.nameText.setText(getDisplayName(entry));

        // Size and date are filled only in detailed mode (viewMode 1).
        if (viewMode == 1) {
            holder.sizeText.setText(formatSize(entry));
            holder.dateText.setText(formatDate(entry));
        }
    }

    /**
     * Extensions are stripped only for files, and only when the preference turns them off.
     * preferences must be set before any row binds.
     */
    private String getDisplayName(FileEntry entry) {
        boolean stripExt = !entry.isDirectory() && !preferences.isShowExtensions();

        return stripExt ? FileUtils.stripExtension(entry.getDisplayName()) : entry.getDisplayName();
    }

    private String formatSize(FileEntry entry) {
        // Folders get an empty size string.
        return entry.isDirectory() ? "" : FileUtils.formatSize(entry.getSize());
    }

    private String formatDate(FileEntry entry) {
        String date;
        long lastModified = entry.getLastModified();
        // A timestamp of 0 or less shows the "unknown" string; otherwise the date and time are
        // joined by two spaces.
        if (lastModified > 0) {
            Date d = new Date(lastModified);
            date = dateFormat.format(d) + "  " + timeFormat.format(d);
        } else {
            date = appContext.getString(R.string.unknown);
        }

        return date;
    }

    private void updateOverlays(FileViewHolder holder, FileEntry entry, boolean selected) {
        // Hides the divider under the last row of each group, so no line sits directly above the
        // next header or the list end.
        if (holder.borderView != null) {
            if (isLastItem(entry)) {
                holder.borderView.setVisibility(View.GONE);
            } else {
                holder.borderView.setVisibility(View.VISIBLE);
            }
        }
        if (holder.imageContainer != null && viewMode == 2) {
            holder.imageContainer.setVisibility(entry.isDirectory() ? View.GONE : View.VISIBLE);
        }
        if (selected) {
            holder.selectorView.setVisibility(View.VISIBLE);
        } else {
            holder.selectorView.setVisibility(View.INVISIBLE);
        }
    }

    private void applyAlpha(FileViewHolder holder, FileEntry entry) {
        // Hidden entries are drawn at half opacity, and in grid mode so is the info area.
        holder.imageContainer.setAlpha(entry.isHidden() ? 0.5f : 1.0f);

        if (viewMode == 2 && holder.infoContainer != null) {
            holder.infoContainer.setAlpha(!entry.isHidden() ? 1.0f : 0.5f);
        }
    }

    private void updateVisibility(FileViewHolder holder, FileEntry entry, boolean selected) {
        // All three image views start hidden; the branches below re-show only what the mode needs.
        // In list mode a selected row shows the checkbox in place of the icon, while grid shows
        // both icons and a checkbox only on selected files.
        holder.avatar.setVisibility(View.GONE);
        holder.iconImage.setVisibility(View.GONE);
        holder.thumbnailImage.setVisibility(View.GONE);

        if (viewMode == 2) {
            holder.checkBox.setVisibility(!entry.isDirectory() && selected ? View.VISIBLE : View.GONE);
            bindIcon(holder, entry);
            setIcon(holder.avatarMini, entry);
        } else if (selected) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            bindIcon(holder, entry);
        }
    }

    private void applyTint(FileViewHolder holder, FileEntry entry, boolean selected) {
        int color;

        // Folders use the theme's icon color in grid mode and its folder color otherwise; files
        // use their category color.
        if (entry.isDirectory()) {
            color = viewMode == 2 ? iconColor : folderColor;
        } else {
            color = appContext.getColor(FileUtils.getCategoryColor(entry.getType()));
        }
        // In grid layouts that have an info area, the small icon is tinted, and the accent color
        // marks selection. Otherwise the color fills the avatar background.
        if (viewMode == 2 && holder.infoContainer != null) {
            holder.avatarMini.setColorFilter(selected ? accentColor : color, PorterDuff.Mode.SRC_IN);
        } else {
            holder.avatar.setBackgroundColor(color);
        }
    }

    /**
     * findViewById returns null for ids missing from the inflated layout, so which fields are set
     * depends on the view mode. borderView, imageContainer and infoContainer are null-checked
     * where that matters.
     */
    public static class FileViewHolder extends BaseViewHolder {
        View infoContainer, imageContainer;
        TextView nameText, sizeText, dateText;
        ImageView iconImage, thumbnailImage, avatar, avatarMini;
        View checkBox, borderView, selectorView;

        private FileViewHolder(View view) {
            super(view);
            infoContainer = view.findViewById(R.id.info_container);
            imageContainer = view.findViewById(R.id.image_container);
            nameText = view.findViewById(R.id.file_name_text);
            sizeText = view.findViewById(R.id.file_size_text);
            dateText = view.findViewById(R.id.file_date_text);
            iconImage = view.findViewById(R.id.icon_image);
            thumbnailImage = view.findViewById(R.id.thumbnail_image);
            avatar = view.findViewById(R.id.avatar);
            avatarMini = view.findViewById(R.id.avatar_mini);
            checkBox = view.findViewById(R.id.check);
            borderView = view.findViewById(R.id.border);
            selectorView = view.findViewById(R.id.selector);
        }
    }

    /**
     * Serves both header layouts, which may lack a border view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameText;
        View border;
        private HeaderViewHolder(View view) {
            super(view);
            fileNameText = view.findViewById(R.id.file_name_text);
            border = view.findViewById(R.id.border);
        }
    }
}
