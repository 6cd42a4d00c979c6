/*
 * Headless task that compresses a set of files into a zip in a given directory. start stores the
 * directory and files and shows a name dialog. A confirmed name either creates the new zip file
 * and starts at once, or, if a child with that name exists, asks whether to overwrite first.
 * Compression itself is done by the listener, which receives the zip entry and the file list, and
 * each path ends with finishTask.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.dialog.RenameDialog;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class CompressTaskFragment extends BaseTaskFragment implements RenameDialog.RenameListener, ConfirmDialog.DialogResultListener {

    public interface CompressListener {
        void onCompress(FileEntry zip, List<FileEntry> files);
    }

    private FileEntry zipFile;
    private List<FileEntry> files;
    private FileEntry directory;
    private CompressListener listener;

    /**
     * For one regular file, "photo.jpg" becomes "photo", then "photo.zip" is passed to
     * getAvailableChildName and its extension is stripped again for the dialog. A directory keeps
     * its full display name before ".zip" is added. With several files, the default is empty.
     */
    private String defaultName() {
        if (files.size() == 1) {
            FileEntry file = files.get(0);
            boolean isDirectory = file.isDirectory();
            String name = file.getDisplayName();
            if (!isDirectory) {
                name = FileUtils.stripExtension(name);
            }
            name = name + ".zip";
            return FileUtils.stripExtension(FileUtils.getAvailableChildName(directory, name));
        } else {
            return "";
        }
    }

    private void showNameDialog() {
        String defaultName = defaultName();
        DialogFragment dialog = RenameDialog.newInstance(
                getString(R.string.compress),
                getString(R.string.file_name),
                getString(R.string.ok),
                defaultName, "");
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "CompressTaskFragmentNameDialogFragment");
    }

    private void showOverwriteConfirm() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setPositiveButton(getString(R.string.yes));
        builder.setNegativeButton(getString(R.string.no));
        builder.setMessage(getString(R.string.confirm_overwrite));
        builder.setCancelable(true);
        builder.setTargetFragment(this, 0);
        builder.build().show(getFragmentManager(), "CONFIRM_DIALOG" );
    }

    /**
     * Cancelling the name dialog finishes without compressing.
     */
    @Override
    public void onRenameCanceled() {
        finishTask();
    }

    /**
     * A dismissed overwrite prompt ends the task with nothing written.
     */
    @Override
    public void onDialogDismissed(String tag, Bundle data) {
        finishTask();
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle data, int button, boolean isChecked) {
        // Only the positive button compresses into the existing zip. Any other button just
        // finishes.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            startCompress();
        }
        finishTask();
    }

    private void startCompress() {
        listener.onCompress(zipFile, files);
    }

    /**
     * Must be called after attach, since the name dialog uses getString and getFragmentManager.
     */
    public void start(FileEntry directory, List<FileEntry> files) {
        this.directory = directory;
        this.files = files;
        showNameDialog();
    }

    @Override
    public boolean onConfirm(RenameDialog dialog, String tag, String newName) {
        // An empty name is refused and nothing is created.
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        // The typed name gets ".zip" added, so "backup" looks for "backup.zip" in the target
        // directory.
        zipFile = directory.findChild(newName + ".zip");
        if (zipFile != null) {
            showOverwriteConfirm();
        } else {
            // A new file is created first so the listener always receives a real zip entry.
            zipFile = directory.createFile(newName + ".zip");
            startCompress();
            finishTask();
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        CompressListener listener;
        // Listener order is target fragment, then host context, then a no-op, so startCompress can
        // call it safely.
        if (getTargetFragment() != null && getTargetFragment() instanceof CompressListener) {
            listener = (CompressListener) getTargetFragment();
        } else if (context != null && context instanceof CompressListener) {
            listener = (CompressListener) context;
        } else {
            listener = new CompressListener() {

                @Override
                public void onCompress(FileEntry zip, List<FileEntry> files) {
                }
            };
        }
        this.listener = listener;
    }
}
