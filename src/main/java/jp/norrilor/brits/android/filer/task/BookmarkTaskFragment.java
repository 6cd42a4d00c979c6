/*
 * Headless task that names a bookmark and saves it. editBookmark clones the given bookmark and
 * opens a name dialog. Confirming with a non-empty name adds or updates the clone through
 * BookmarkProvider, notifies the listener and finishes. Cancelling only finishes.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.dialog.RenameDialog;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.BookmarkProvider;

/**
 * add or edit a bookmark.
 */
public class BookmarkTaskFragment extends BaseTaskFragment implements RenameDialog.RenameListener {

    public interface BookmarkListener {
        void onSaved();
    }

    /**
     * A working copy owned by this task, so the caller's object is not changed until a save
     * succeeds.
     */
    private Bookmark bookmark;
    private BookmarkListener listener;

    private boolean isNew() {
        // An id of 0 marks a bookmark that has never been stored, so saving adds it instead of
        // updating it.
        return bookmark == null || bookmark.getId() == 0;
    }

    private void saveBookmark() {
        if (isNew()) {
            BookmarkProvider.getInstance().add(bookmark);
            // Only additions show a toast, and updates save silently.
            Toast.makeText(getActivity(), getString(R.string.bookmark_added), Toast.LENGTH_SHORT).show();
        } else {
            BookmarkProvider.getInstance().update(bookmark);
        }
    }

    private void showNameDialog() {
        DialogFragment dialog = RenameDialog.newInstance(
                getString(R.string.bookmark),
                getString(R.string.name),
                getString(isNew() ? R.string.add : R.string.ok),
                bookmark.getName(), bookmark.getPath());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "BookmarkTaskFragmentNameDialogFragment");
    }

    @Override
    public void onRenameCanceled() {
        finishTask();
    }

    public void editBookmark(Bookmark bookmark) {
        // Must be called after the fragment is attached, because showNameDialog uses getString and
        // getFragmentManager.
        this.bookmark = bookmark.clone();
        showNameDialog();
    }

    @Override
    public boolean onConfirm(RenameDialog dialog, String tag, String newName) {
        if (TextUtils.isEmpty(newName)) {
            // An empty name is refused without saving or finishing the task.
            return false;
        }
        bookmark.setName(newName);
        saveBookmark();
        // The listener hears of the save before the task finishes.
        listener.onSaved();
        finishTask();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        BookmarkListener listener;
        // Listener order is target fragment, then host context, then a no-op, so onConfirm can
        // always call it.
        if (getTargetFragment() != null && getTargetFragment() instanceof BookmarkListener) {
            listener = (BookmarkListener) getTargetFragment();
        } else if (context instanceof BookmarkListener) {
            listener = (BookmarkListener) context;
        } else {
            listener = new BookmarkListener()  {

                @Override
                public void onSaved() {
                }
            };
        }
        this.listener = listener;
    }

}
