/*
 * Headless task that creates a folder in the directory of a BrowseState. start stores the state
 * and shows an empty name dialog. On confirm, a name that already exists is refused with an error
 * on the dialog, which stays open. Otherwise the folder is created, the listener is notified and
 * the task finishes. A failed creation only adds a toast and still ends the task.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.dialog.RenameDialog;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;

public class NewFolderTaskFragment extends BaseTaskFragment implements RenameDialog.RenameListener {

    public interface NewFolderListener {
        void onFolderCreated();
    }

    private BrowseState state;
    private NewFolderListener listener;

    /**
     * Returns false only for an existing name, which keeps the dialog open with an inline error. A
     * null result, a missing folder or an exception is logged or toasted and still returns true,
     * so onConfirm notifies and finishes.
     */
    private boolean createFolder(RenameDialog dialog, String name, BrowseState state) {
        FileEntry file = state.getDirectory().findChild(name);
        if (file != null) {
            dialog.showError(getText(R.string.file_already_exists));
            return false;
        }
        try {
            FileEntry result = state.getDirectory().createDirectory(name);
            if (result != null && result.exists()) {
                return true;
            }
        } catch (Exception ex) {
            Log.e("tetra", "createFolder", ex);
        }
        Toast.makeText(getActivity(), R.string.fail_create, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void showNameDialog() {
        DialogFragment dialog = RenameDialog.newInstance(
                getString(R.string.new_folder),
                getString(R.string.folder_name),
                getString(R.string.create),
                "", "");
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "NewFolderTaskFragmentNameDialogFragment");
    }

    @Override
    public void onRenameCanceled() {
        finishTask();
    }

    /**
     * The state is read again when the user confirms, so its directory is the one current at that
     * moment.
     */
    public void start(BrowseState state) {
        this.state = state;
        showNameDialog();
    }

    @Override
    public boolean onConfirm(RenameDialog dialog, String tag, String newName) {
        // An empty name is refused without any check on the file system.
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        if (!createFolder(dialog, newName, state)) {
            return false;
        }
        listener.onFolderCreated();
        finishTask();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        NewFolderListener listener;
        // Listener order is target fragment, then host context, then a no-op, so onConfirm can
        // always call it.
        if (getTargetFragment() != null && getTargetFragment() instanceof NewFolderListener) {
            listener = (NewFolderListener) getTargetFragment();
        } else if (context instanceof NewFolderListener) {
            listener = (NewFolderListener) context;
        } else {
            listener = new NewFolderListener()  {

                @Override
                public void onFolderCreated() {
                }
            };
        }
        this.listener = listener;
    }
}
