/*
 * Creates a launcher shortcut for one entry after asking the user for a name in a RenameDialog.
 * showForFile stores the entry and shows the dialog targeted at this fragment. Confirming a
 * non-empty name builds a ShortcutInfo through ShortcutHelper, reports it to the listener and
 * finishes the task. Cancelling also finishes the task. The listener is resolved in onAttach:
 * target fragment first, then the host context, otherwise a no-op.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

import jp.norrilor.brits.android.filer.dialog.RenameDialog;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.util.ShortcutHelper;

public class CreateShortcutFragment extends BaseTaskFragment implements RenameDialog.RenameListener {
    public interface ShortcutListener {
        void onShortcutCreated(ShortcutInfo shortcutInfo);
    }

    private FileEntry file;
    private ShortcutListener listener;

    private void showNameDialog() {
        // The default name is a folder's full display name, or a file's display name without its
        // extension.
        String defaultName = file.isDirectory() ?
                file.getDisplayName() : FileUtils.stripExtension(file.getDisplayName());

        DialogFragment nameDialogFragment = RenameDialog.newInstance(getString(R.string.create_shortcut),
                getString(R.string.shortcut_name), getString(R.string.create), defaultName, file.getId());
        // Targeting this fragment routes onConfirm and onRenameCanceled back here.
        nameDialogFragment.setTargetFragment(this, 0);
        nameDialogFragment.show(getFragmentManager(), "ShortcutTaskFragmentNameDialogFragment");
    }

    @Override
    public void onRenameCanceled() {
        // Finishes the task without creating a shortcut.
        finishTask();
    }

    /**
     * Must be called before the dialog can call back, because onConfirm and showNameDialog both
     * read file.
     */
    public void showForFile(FileEntry file) {
        this.file = file;

        showNameDialog();
    }

    @Override
    public boolean onConfirm(RenameDialog dialog, String tag, String shortcutName) {
        // An empty name creates nothing and returns false to the dialog.
        if (!TextUtils.isEmpty(shortcutName)) {
            ShortcutInfo shortcutInfo = ShortcutHelper.createShortcut(getActivity(), file, shortcutName);

            // The listener is told before finishTask runs.
            listener.onShortcutCreated(shortcutInfo);

            finishTask();

            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listener priority: target fragment, then the host context, otherwise a no-op that
        // ignores the created shortcut.
        if (getTargetFragment() != null && getTargetFragment() instanceof ShortcutListener) {
            listener = (ShortcutListener) getTargetFragment();
        } else if (!(context instanceof ShortcutListener)) {
            listener = new ShortcutListener() {
                @Override
                public void onShortcutCreated(ShortcutInfo shortcutInfo) {

                }
            };
        } else {
            listener = (ShortcutListener) context;
        }
    }
}
