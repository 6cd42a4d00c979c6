/*
 * Asks for a new name for a file or folder, using a base-name field and, for files only, an
 * optional extension field shown by a checkbox. The arguments carry the original name and the
 * directory flag, and onAttach picks the listener: target fragment first, then the host context,
 * otherwise a no-op. The OK button is rewired after the dialog is shown, so the dialog stays open
 * until onRename returns true. This lets the caller call showError and keep the dialog up. The
 * Cancel button and back both end in onRenameCancelled.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.FileNameFilter;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class RenameDialogFragment extends DialogFragment {
    /**
     * onRename returns true to close the dialog, or false to keep it open, for example after
     * calling showError.
     */
    public interface RenameListener {
        boolean onRename(RenameDialogFragment dialog, String tag, String newName);

        void onRenameCancelled();
    }

    private RenameListener listener;

    private String originalName = "";
    private boolean isDirectory = false;
    private EditText nameEdit = null;
    private EditText extensionEdit = null;
    private CheckBox changeExtCheck = null;
    /**
     * Applied only to the extension field; the name field is not filtered.
     */
    private InputFilter[] filters = new InputFilter[]{new FileNameFilter()};
    /**
     * Shows the extension field only while the change-extension box is checked.
     */
    final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            extensionEdit.setVisibility(changeExtCheck.isChecked() ?
                    View.VISIBLE : View.GONE);
        }
    };
    /**
     * Routes the rewired OK button through dialogClickListener as a positive press, so both
     * buttons share one decision path.
     */
    final View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialogClickListener.onClick(getDialog(),
                    Dialog.BUTTON_POSITIVE);
        }
    };
    /**
     * A positive press builds the new name and closes the dialog only if the listener accepts it.
     * Any other button reports cancellation.
     */
    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                String newName = getNewName();

                if (listener.onRename(RenameDialogFragment.this, getTag(),
                        newName)) {
                    dismiss();
                }
            } else {
                listener.onRenameCancelled();
            }
        }
    };

    /**
     * Builds the final name from the trimmed base name. For example, with original "photo.jpg",
     * input " holiday " and the box unchecked, the result is "holiday.jpg". With the box checked
     * and an empty extension, the result is "holiday".
     */
    private String getNewName() {
        String name = nameEdit.getText().toString().trim();

        // Directories and empty names never get an extension appended, so an empty input yields
        // "".
        if (!isDirectory && !TextUtils.isEmpty(name)) {
            String extension = null;

            if (changeExtCheck.isChecked()) {
                extension = extensionEdit.getText().toString().trim();
            } else {
                extension = FileUtils.getExtension(originalName);
            }

            if (!TextUtils.isEmpty(extension)) {
                name += "." + extension;
            }
        }

        // Strips every trailing dot, so "notes." and "notes..." both become "notes".
        return name.replaceAll("\\.+$", "");
    }

    public static RenameDialogFragment newInstance(String name, boolean isDirectory) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putBoolean("is_directory", isDirectory);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads originalName and isDirectory, so it must run after onCreate has set them. A file's
     * name field gets the name without its extension, and the extension field is pre-filled with
     * the old extension.
     */
    private void bindViews(View dialogView) {
        nameEdit = dialogView.findViewById(R.id.name_text);
        extensionEdit = dialogView.findViewById(R.id.extension_text);
        changeExtCheck = dialogView.findViewById(R.id.change_extension_check);

        if (isDirectory) {
            nameEdit.setText(originalName);
            changeExtCheck.setVisibility(View.GONE);
        } else {
            nameEdit.setText(FileUtils.stripExtension(originalName));
            changeExtCheck.setOnClickListener(checkClickListener);
            extensionEdit.setFilters(filters);
            extensionEdit.setText(FileUtils.getExtension(originalName));
        }
    }

    /**
     * Does nothing if the dialog's views have not been bound yet.
     */
    public void showError(CharSequence error) {
        if (nameEdit != null) {
            nameEdit.setError(error);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listener priority: target fragment, then the host context, otherwise a no-op that
        // accepts every name.
        if (getTargetFragment() != null && getTargetFragment() instanceof RenameListener) {
            listener = (RenameListener) getTargetFragment();
        } else if (!(context instanceof RenameListener)) {
            listener = new RenameListener() {
                @Override
                public boolean onRename(RenameDialogFragment dialog, String tag, String newName) {
                    return true;
                }

                @Override
                public void onRenameCancelled() {

                }
            };
        } else {
            listener = (RenameListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        listener.onRenameCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads arguments without a null check; newInstance always sets both keys.
        if (getArguments().containsKey("is_directory")) {
            isDirectory = getArguments().getBoolean("is_directory");
        }

        // A saved "name" takes priority over the argument.
        if (savedInstanceState != null && savedInstanceState.containsKey("name")) {
            originalName = savedInstanceState.getString("name");
        } else if (getArguments().containsKey("name")) {
            originalName = getArguments().getString("name");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.dlg_rename, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.rename);

        // The null listener is replaced in onShow by okClickListener, so a press does not go
        // through the builder's default close.
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);

        bindViews(dialogView);

        AlertDialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Set the OK listener after showing so the dialog is not dismissed automatically
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, which is why this lookup waits
                // for onShow.
                Button okButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(okClickListener);
            }
        });

        return dialog;
    }
}
