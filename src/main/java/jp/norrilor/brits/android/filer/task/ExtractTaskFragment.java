/*
 * Headless task that extracts one archive file into a folder beside it. start checks the file and
 * shows a name dialog suggesting the file name without its extension. If a child with the typed
 * name already exists in the file's parent, the user chooses overwrite or skip. Otherwise a new
 * directory is created and extraction starts with overwrite true. The listener does the extraction
 * itself.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.dialog.RenameDialog;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ExtractTaskFragment extends BaseTaskFragment implements RenameDialog.RenameListener, ConfirmDialog.DialogResultListener {

    public interface ExtractListener {
        void onExtract(FileEntry file, FileEntry target, boolean overwrite);
    }

    private FileEntry file;
    /**
     * The folder that receives the contents, which is either an existing child of the file's
     * parent or one created for this run.
     */
    private FileEntry target;
    private ExtractListener listener;

    private void extract(boolean overwrite) {
        listener.onExtract(file, target, overwrite);
    }

    private void showNameDialog() {
        // "archive.zip" is suggested as "archive".
        String defaultName = FileUtils.stripExtension(file.getDisplayName());
        DialogFragment dialog = RenameDialog.newInstance(
                getString(R.string.extract),
                getString(R.string.extract_to),
                getString(R.string.ok),
                defaultName, file.getId());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "ExtractFragmentNameDialogFragment");
    }

    private void showOverwriteConfirm() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setPositiveButton(getString(R.string.overwrite));
        builder.setNegativeButton(getString(R.string.skip));
        builder.setMessage(getString(R.string.confirm_overwrite));
        builder.setCancelable(true);
        builder.setTargetFragment(this, 0);
        builder.build().show(getFragmentManager(), "CONFIRM_DIALOG" );
    }

    @Override
    public void onRenameCanceled() {
        finishTask();
    }

    /**
     * A dismissed overwrite prompt ends the task with nothing extracted.
     */
    @Override
    public void onDialogDismissed(String tag, Bundle data) {
        finishTask();
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle data, int button, boolean isChecked) {
        // Overwrite passes true and skip passes false. Any other button extracts nothing, and the
        // task finishes either way.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            extract(true);
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
            extract(false);
        }
        finishTask();
    }

    public void start(FileEntry file) {
        // Null, missing and directory entries end the task at once with no dialog.
        if (file == null || !file.exists() || file.isDirectory()) {
            finishTask();
            return;
        }
        this.file = file;
        showNameDialog();
    }

    @Override
    public boolean onConfirm(RenameDialog dialog, String tag, String newName) {
        // An empty name is refused and nothing is created.
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        // The name is resolved in the archive's own parent, so "archive" becomes a sibling of
        // "archive.zip".
        target = file.getParent().findChild(newName);
        if (target != null) {
            showOverwriteConfirm();
        } else {
            target = file.getParent().createDirectory(newName);
            // The directory has just been created, so overwrite true has no existing contents to
            // replace.
            extract(true);
            finishTask();
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ExtractListener listener;
        // Listener order is target fragment, then host context, then a no-op, so extract can
        // always call it.
        if (getTargetFragment() != null && getTargetFragment() instanceof ExtractListener) {
            listener = (ExtractListener) getTargetFragment();
        } else if (context != null && context instanceof ExtractListener) {
            listener = (ExtractListener) context;
        } else {
            listener = new ExtractListener() {
                @Override
                public void onExtract(FileEntry file, FileEntry target, boolean overwrite) {
                }
            };
        }
        this.listener = listener;
    }

}
