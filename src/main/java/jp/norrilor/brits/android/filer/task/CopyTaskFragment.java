/*
 * Headless task for copy-style transfers. setSources stores the files and a mode, and start
 * records the destination and shows a transfer dialog. When the user pastes, the task checks the
 * destination for differing same-named entries and asks whether to overwrite or skip. The listener
 * then receives the mode, destination, sources and overwrite choice and does the work itself, and
 * the task finishes after that call or after a cancel.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.dialog.TransferDialogFragment;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;

public class CopyTaskFragment extends BaseTaskFragment implements TransferDialogFragment.TransferListener, ConfirmDialog.DialogResultListener {

    public interface CopyListener {
        void onCopy(int mode, FileEntry destination, List<FileEntry> sources, boolean overwrite);
    }

    private static final String TRANSFER_DIALOG_TAG = "CopyDialogFragment";

    private FileEntry destination;
    private List<FileEntry> sources;
    /**
     * Passed unchanged to TransferDialogFragment and the listener. It stays 1 until setSources
     * sets it.
     */
    private int mode = 1;
    private CopyListener listener;

    /**
     * A same-named entry counts as a conflict only when isSame reports it differs from the
     * source. Empty sources never conflict.
     */
    private boolean hasConflicts(FileEntry destinationDirectory, List<FileEntry> sources) {
        for (FileEntry source : sources) {
            // Matches by display name only, so a source "a.txt" checks for a child "a.txt" in the
            // destination.
            FileEntry destFile = destinationDirectory.findChild(source.getDisplayName());
            if (destFile == null) {
                continue;
            }
            if (!source.isSame(destFile)) {
                return true;
            }
        }
        return false;
    }

    private void showTransferDialog() {
        DialogFragment df = TransferDialogFragment.newInstance(mode, sources);
        df.setTargetFragment(this, 0);
        df.show(getFragmentManager(), TRANSFER_DIALOG_TAG);
    }

    private void showOverwriteConfirm() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setPositiveButton(getString(R.string.overwrite));
        builder.setNegativeButton(getString(R.string.skip));
        builder.setMessage(getString(R.string.confirm_overwrite));
        builder.setCancelable(true);
        builder.setTargetFragment(this, 0);
        builder.build().show(getFragmentManager(), "copy_confirm" );
    }

    /**
     * Dismissing the overwrite prompt does not finish the task. Only a positive or negative
     * button, a paste without conflicts or a cancelled transfer does.
     */
    @Override
    public void onDialogDismissed(String tag, Bundle data) {
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle data, int button,
            boolean isChecked) {
        // Overwrite copies with overwrite true and skip copies with false. Any other button
        // returns early and does not finish.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            listener.onCopy(mode, destination, sources, true);
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
            listener.onCopy(mode, destination, sources, false);
        } else {
            return;
        }
        finishTask();
    }

    /**
     * Must come before start, since start returns without doing anything when no sources are set.
     */
    public void setSources(List<FileEntry> sources, int mode) {
        this.sources = sources;
        this.mode = mode;
    }

    /**
     * Without sources nothing is shown and the task is not finished. The destination is stored
     * for onPaste to check and for the listener to receive.
     */
    public void start(FileEntry destination) {
        if (!hasSources()) {
            return;
        }
        this.destination = destination;
        showTransferDialog();
    }

    @Override
    public void onPaste() {
        // With no conflicts the copy runs with overwrite true, which covers same-named entries
        // that isSame reports as equal.
        if (hasConflicts(destination, sources)) {
            showOverwriteConfirm();
            return;
        }
        listener.onCopy(mode, destination, sources, true);
        finishTask();
    }

    @Override
    public void onTransferCancelled() {
        finishTask();
    }

    public boolean hasSources() {
        // Null and empty lists both count as having no sources.
        return sources != null && sources.size() > 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        CopyListener listener;
        // Listener order is target fragment, then host context, then a no-op, so onCopy can always
        // be called.
        if (getTargetFragment() != null && getTargetFragment() instanceof CopyListener) {
            listener = (CopyListener) getTargetFragment();
        } else if (context != null && context instanceof CopyListener) {
            listener = (CopyListener) context;
        } else {
            listener = new CopyListener() {
                @Override
                public void onCopy(int mode, FileEntry destination, List<FileEntry> sources, boolean overwrite) {
                }
            };
        }
        this.listener = listener;
    }

}
