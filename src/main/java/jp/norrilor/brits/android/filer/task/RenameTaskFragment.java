/*
 * Headless task that renames one file. start stores the entry and opens a rename dialog preset
 * with its current name. On confirm, tryRename checks the name, renames the entry and notifies the
 * media scanner. Only a successful result notifies the listener and finishes, while failures leave
 * the dialog open. Cancelling finishes without changes.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.dialog.RenameDialogFragment;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;

public class RenameTaskFragment extends BaseTaskFragment implements RenameDialogFragment.RenameListener {

    public interface RenameTaskListener {
        void onRenamed();
    }

    private RenameTaskListener listener;
    private FileEntry file;

    private boolean tryRename(RenameDialogFragment dialog, FileEntry file, String newName) {
        // An unchanged name counts as success with no file-system call, so the listener is still
        // notified.
        if (file.getDisplayName().equals(newName)) {
            return true;
        }
        FileEntry parent = file.getParent();
        // Without a parent there is nowhere to check for collisions, so the rename fails with a
        // toast.
        if (parent == null) {
            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
            return false;
        }
        FileEntry newFile = parent.findChild(newName);
        // A name already used in the same directory is reported on the dialog rather than
        // overwritten.
        if (newFile != null) {
            dialog.showError(getText(R.string.file_already_exists));
            return false;
        }
        boolean result = false;
        // An exception from renameTo is logged and handled like a false result.
        try {
            result = file.renameTo(newName);
        } catch (Exception ex) {
            Log.e("tetra", "rename", ex);
        }
        if (!result) {
            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The media scanner is notified only after renameTo reports success, of the old path and
        // of the renamed entry, looked up again.
        newFile = parent.findChild(newName);
        MediaScanner.scan(getActivity(), file);
        MediaScanner.scan(getActivity(), newFile);
        return true;
    }

    private void showRenameDialog() {
        DialogFragment dialog = RenameDialogFragment.newInstance(
                file.getDisplayName(), file.isDirectory());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "RenameTaskFragmentRenameDialogFragment");
    }

    @Override
    public void onRenameCancelled() {
        finishTask();
    }

    /**
     * Must be called after attach, since the dialog uses getFragmentManager.
     */
    public void start(FileEntry file) {
        this.file = file;
        showRenameDialog();
    }

    @Override
    public boolean onRename(RenameDialogFragment dialog, String tag, String newName) {
        // An empty name is refused and the dialog stays open.
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        if (!tryRename(dialog, file, newName)) {
            return false;
        }
        listener.onRenamed();
        finishTask();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        RenameTaskListener listener;
        // Listener order is target fragment, then the activity from getActivity() rather than the
        // passed context, then a no-op.
        if (getTargetFragment() != null && getTargetFragment() instanceof RenameTaskListener) {
            listener = (RenameTaskListener) getTargetFragment();
        } else if (getActivity() instanceof RenameTaskListener) {
            listener = (RenameTaskListener) getActivity();
        } else {
            listener = new RenameTaskListener()  {

                @Override
                public void onRenamed() {
                }
            };
        }
        this.listener = listener;
    }
}
