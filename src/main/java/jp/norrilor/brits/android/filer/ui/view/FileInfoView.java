/*
 * Lays out one file row, with icon, name, modification time and size, inflated from view_file into
 * this horizontal LinearLayout. The constructor looks up the child views, the locale's date and
 * time formats and the theme's folder color once. setFile then fills them from a FileEntry and can
 * be called again to reuse the row.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * ファイル情報ビュー.
 */
public class FileInfoView extends LinearLayout {

    private ImageView iconView;
    private TextView nameText;
    private TextView dateText;
    private TextView sizeText;
    private int folderColor;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public FileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_file, this);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute is followed to its final value, so data holds the
        // folder color itself.
        context.getTheme().resolveAttribute(R.attr.folderColor, typedValue, true);
        folderColor = typedValue.data;
        iconView = v.findViewById(R.id.icon_image);
        nameText = v.findViewById(R.id.file_name_text);
        dateText = v.findViewById(R.id.file_date_text);
        sizeText = v.findViewById(R.id.file_size_text);

    }

    /**
     * A null entry leaves the previous contents on screen.
     */
    public void setFile(FileEntry entry) {
        if (entry == null) {
            return;
        }
        int fileType = entry.getType();
        // Directories use the theme's folder color; other entries use the color resource that
        // FileUtils maps their type to.
        int color = entry.isDirectory() ?
                folderColor : getResources().getColor(FileUtils.getCategoryColor(fileType));
        iconView.setBackgroundColor(color);
        iconView.setImageResource(FileUtils.getAvatarIcon(fileType));
        long dateMs = entry.getLastModified();
        String dateStr;
        // A non-positive time is shown as the unknown string; otherwise the localized date and
        // time are joined by a single space.
        if (dateMs > 0) {
            Date date = new Date(dateMs);
            StringBuilder sb = new StringBuilder();
            sb.append(dateFormat.format(date));
            sb.append(" ");
            sb.append(timeFormat.format(date));
            dateStr = sb.toString();
        } else {
            dateStr = getContext().getString(R.string.unknown);
        }
        nameText.setText(entry.getDisplayName());
        dateText.setText(dateStr);
        // Directories hide the size field entirely (GONE, not just empty), so files must set it
        // VISIBLE again, since a reused row may have hidden it.
        if (entry.isDirectory()) {
            sizeText.setText("");
            sizeText.setVisibility(GONE);
        } else {
            String sizeStr = FileUtils.formatSize(entry.getSize());
            sizeText.setText(sizeStr);
            sizeText.setVisibility(VISIBLE);
        }
    }

}
