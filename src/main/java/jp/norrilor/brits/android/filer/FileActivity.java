/*
 * Shows one file full-screen with floating share, info and delete buttons, and subclasses supply
 * the file through getViewingFile. Each button click first calls the onPrepareAction hook, then
 * looks up the current file and does nothing if it is null. Delete goes through a headless
 * DeleteTaskFragment that shows the confirmation. Because this activity implements DeleteListener,
 * the confirmed list comes back to onDeleteConfirmed, which deletes the file, rescans media, sets
 * a refresh result and closes. The delete button is shown only when the launching intent granted
 * write permission.
 */
package jp.norrilor.brits.android.filer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.dialog.FileDetailDialogFragment;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;
import jp.norrilor.brits.android.filer.task.DeleteTaskFragment;
import jp.norrilor.brits.android.filer.util.ActivityUtils;

/**
 * Base screen for viewing one file, with share, info and delete buttons. Subclasses choose the
 * file through getViewingFile.
 */
public abstract class FileActivity extends BaseActivity implements DeleteTaskFragment.DeleteListener {

    /**
     * One listener serves all three buttons and dispatches on the view id, so any other id falls
     * through to default and does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs before every action, including the default case, so subclasses can update state
            // first, for example before getViewingFile is read.
            onPrepareAction();
            switch (v.getId()) {
            case R.id.fab_delete:
                startDelete();
                break;
            case R.id.fab_info:
                showDetails();
                break;
            case R.id.fab_share:
                shareFile();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Applies theme 2 to this activity and returns the same value to BaseActivity.
     */
    @Override
    protected int applyTheme() {
        ActivityUtils.applyTheme(this, 2);
        return 2;
    }

    /**
     * Wraps the single viewed file in a one-element list because DeleteTaskFragment and
     * onDeleteConfirmed work on lists.
     */
    private void startDelete() {
        FileEntry file = this.getViewingFile();
        if (file == null) {
            return;
        }
        List<FileEntry> files = new ArrayList<>(1);
        files.add(file);
        FragmentManager fm = getFragmentManager();
        // An existing task fragment with this tag is reused, so repeated clicks do not stack extra
        // headless fragments.
        DeleteTaskFragment deleteTask = (DeleteTaskFragment) fm.findFragmentByTag("DeleteTaskFragment");
        if (deleteTask == null) {
            deleteTask = new DeleteTaskFragment();
            fm.beginTransaction().add(deleteTask, "DeleteTaskFragment").commit();
            // Runs the add at once so the fragment is attached, with its listener set in onAttach,
            // before confirm calls getString and getFragmentManager on it.
            fm.executePendingTransactions();
        }
        deleteTask.confirm(files, getString(R.string.confirm_delete));
    }

    private void shareFile() {
        FileEntry file = this.getViewingFile();
        if (file != null) {
            ActivityUtils.shareFile(this, file);
        }
    }

    private void showDetails() {
        FileEntry file = this.getViewingFile();
        if (file != null) {
            List<FileEntry> files = new ArrayList<>(1);
            files.add(file);

            FileDetailDialogFragment.newInstance(files).show(getFragmentManager(), "FileDetailDialogFragment");
        }
    }

    /**
     * May return null, and every action then quietly does nothing.
     */
    protected abstract FileEntry getViewingFile();

    protected void onPrepareAction() {
    }

    /**
     * Subclasses can override this to change what happens after a successful delete.
     */
    protected void closeActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so subclasses should set
        // their layout only after this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Done in onPostCreate because the buttons exist only after the subclass's onCreate has
        // set the layout.
        findViewById(R.id.fab_share).setOnClickListener(clickListener);
        findViewById(R.id.fab_info).setOnClickListener(clickListener);
        findViewById(R.id.fab_delete).setOnClickListener(clickListener);

        Intent intent = getIntent();
        if (intent != null) {
            int flags = intent.getFlags();
            // Delete shows only when the intent carries FLAG_GRANT_WRITE_URI_PERMISSION. With no
            // intent, the container keeps its layout visibility.
            findViewById(R.id.fab_delete_container).setVisibility(
                    (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0 ? View.GONE : View.VISIBLE);

        }
    }

    @Override
    public void onDeleteConfirmed(List<FileEntry> files) {
        // Only a one-element list, as built in startDelete, is handled, and any other size is
        // ignored.
        if (files.size() != 1) {
            return;
        }
        FileEntry file = files.get(0);
        if (file.delete()) {
            MediaScanner.scan(this, file);
            // The caller receives RESULT_OK with the refresh action so it can reload its listing.
            // On failure, a toast is shown and the activity stays open.
            setResult(Activity.RESULT_OK, new Intent("jp.norrilor.brits.android.filer.ACTION_REFRESH"));
            closeActivity();
        } else {
            Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
    }

}
