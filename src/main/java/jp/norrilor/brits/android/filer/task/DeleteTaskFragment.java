/*
 * Headless task that asks the user to confirm deleting a list of files. confirm stores the list
 * and shows a dialog with delete and cancel buttons. Only the positive button passes the list to
 * the listener, which does the deleting. Every other outcome finishes the task.
 */
package jp.norrilor.brits.android.filer.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;

public class DeleteTaskFragment extends BaseTaskFragment implements ConfirmDialog.DialogResultListener {

    public interface DeleteListener {
        void onDeleteConfirmed(List<FileEntry> files);
    }

    /**
     * Set by confirm and handed back unchanged to the listener.
     */
    private List<FileEntry> files;
    private DeleteListener listener;

    @Override
    public void onDialogDismissed(String tag, Bundle data) {
        finishTask();
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle data, int button, boolean isChecked) {
        // On confirmation the task is not finished here, so the listener decides what follows. Any
        // other button is treated as a dismissal and finishes.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            listener.onDeleteConfirmed(files);
        } else {
            onDialogDismissed(tag, data);
        }
    }

    /**
     * The fragment must already be attached, because getString and getFragmentManager are used.
     * FileActivity makes sure of this by executing pending transactions first.
     */
    public void confirm(List<FileEntry> files, String message) {
        this.files = files;
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setPositiveButton(getString(R.string.delete));
        builder.setNegativeButton(getString(R.string.cancel));
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setTargetFragment(this, 0);
        builder.build().show(getFragmentManager(), "delete_confirm" );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        DeleteListener listener;
        // Listener order is target fragment, then host context, then a no-op. In FileActivity, the
        // host activity itself is the listener.
        if (getTargetFragment() != null && getTargetFragment() instanceof DeleteListener) {
            listener = (DeleteListener) getTargetFragment();
        } else if (context != null && context instanceof DeleteListener) {
            listener = (DeleteListener) context;
        } else {
            listener = new DeleteListener() {

                @Override
                public void onDeleteConfirmed(List<FileEntry> files) {
                }
            };
        }
        this.listener = listener;
    }
}
