/*
 * Confirms a pending copy or move by listing the affected entries, with Paste and Cancel buttons.
 * The arguments carry the operation type and the entries; onCreate restores them, and
 * onCreateDialog lists them through FileListAdapter. Both buttons go to onClick, while back or an
 * outside touch goes through onCancel. The listener is resolved in onAttach: target fragment
 * first, then the host context, otherwise a no-op.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.ui.view.AvatarView;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class TransferDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Cached on each row's tag, so that the view lookups happen once per inflated row.
     */
    static class ViewHolder {
        AvatarView iconView;
        TextView nameText;
    }

    /**
     * Resolves the folder colour from the theme and reads the full-names preference once, when the
     * adapter is constructed.
     */
    static class FileListAdapter extends ArrayAdapter<FileEntry> {
        private boolean showFullNames;
        private int folderColor;

        public FileListAdapter(Context context, FileEntry[] objects) {
            super(context, R.layout.list_item_dialog_avatar_text, R.id.text, objects);

            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.folderColor, typedValue, true);
            folderColor = typedValue.data;

            showFullNames = AppPreferences.getInstance(context).isShowFullNames();
        }

        /**
         * Folders keep their full name and the theme's folder colour. Other types use their
         * category colour and lose the extension unless full names are on; for example, "song.mp3"
         * shows as "song".
         */
        private void bindView(ViewHolder viewHolder, FileEntry file) {
            int type = file.getType();
            String name = file.getDisplayName();
            int backgroundColor = folderColor;

            if (type != FileUtils.CAT_FOLDER && !showFullNames) {
                name = FileUtils.stripExtension(name);
            }

            if (type != FileUtils.CAT_FOLDER) {
                backgroundColor = getContext().getColor(FileUtils.getCategoryColor(type));
            }

            viewHolder.nameText.setText(name);
            viewHolder.iconView.setImageResource(FileUtils.getAvatarIcon(type));
            viewHolder.iconView.setBackgroundColor(backgroundColor);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ArrayAdapter superclass inflates or reuses the row and fills the text view from
            // the item. bindView then overwrites that text.
            View row = super.getView(position, convertView, parent);
            ViewHolder viewHolder = (ViewHolder) row.getTag();

            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.nameText = row.findViewById(R.id.text);
                // Middle ellipsis keeps both the start and the end of a long name visible.
                viewHolder.nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                viewHolder.iconView = row.findViewById(R.id.icon);
                row.setTag(viewHolder);
            }

            bindView(viewHolder, getItem(position));

            return row;
        }
    }

    public interface TransferListener {
        void onPaste();

        void onDialogDismissed(String tag, Bundle args);

        void onTransferCancelled();
    }

    private TransferListener listener;

    // 1 = copy, otherwise move
    private int type = 1;

    private FileEntry[] files = null;

    /**
     * Pass 1 for a copy; any other value shows the move title.
     */
    public static TransferDialogFragment newInstance(int type, List<FileEntry> files) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArray("files", files.toArray(new FileEntry[files.size()]));

        TransferDialogFragment fragment = new TransferDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getTargetFragment() != null && getTargetFragment() instanceof TransferListener) {
            listener = (TransferListener) getTargetFragment();
        } else if (!(context instanceof TransferListener)) {
            listener = new TransferListener() {
                @Override
                public void onPaste() {

                }

                @Override
                public void onDialogDismissed(String tag, Bundle args) {

                }

                @Override
                public void onTransferCancelled() {

                }
            };
        } else {
            listener = (TransferListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Back or an outside touch reports onDialogDismissed with the tag and arguments. Only a
        // button press reaches onTransferCancelled.
        listener.onDialogDismissed(getTag(), getArguments());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than Paste, here only Cancel, counts as cancelling the transfer.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onPaste();
        } else {
            listener.onTransferCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("files")) {
                // A re-created fragment unparcels a plain Parcelable array, so it is copied.
                Parcelable[] parcelables = args.getParcelableArray("files");
                // The copy turns the Parcelable array into a FileEntry array.
                files = Arrays.copyOf(parcelables, parcelables.length, FileEntry[].class);
            }
            if (args.containsKey("type")) {
                this.type = args.getInt("type");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ListAdapter listAdapter = new FileListAdapter(activity, files);
        // The list only displays the entries; taps on rows have no listener.
        builder.setAdapter(listAdapter, null);
        builder.setTitle(getString(type == 1 ?
                R.string.copy : R.string.move));
        // This fragment handles both buttons itself through onClick.
        builder.setPositiveButton(getString(R.string.paste), this);
        builder.setNegativeButton(getString(R.string.cancel), this);

        return builder.create();
    }
}
