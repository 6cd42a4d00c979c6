/*
 * Lists the contents of an archive, with a choice of file name encoding, extraction of single
 * entries or the whole archive, and a report back to the host when an extraction finishes. The
 * chosen encoding lives in the encoding field: it is restored in onCreate, falls back to the
 * preference in reloadWithEncoding, is passed to ZipDirectoryLoader and to each submitted
 * operation, and is saved in onSaveInstanceState. FileOperationService is started and bound in
 * onResume, and in onPause it is promoted to foreground when work is pending or stopped otherwise,
 * then unbound. Single-entry extractions go through the service, while extracting everything goes
 * through a headless ExtractTaskFragment.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.dialog.ConfirmDialog.DialogResultListener;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.ScrollState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;
import jp.norrilor.brits.android.filer.task.DirectoryLoader;
import jp.norrilor.brits.android.filer.task.ExtractTaskFragment;
import jp.norrilor.brits.android.filer.task.ZipDirectoryLoader;

public class ZipFileListFragment extends FileBrowserFragment
        implements DialogResultListener, FileOperationService.OperationListener, ExtractTaskFragment.ExtractListener {

    /**
     * Host activities that implement this are told the target of each finished extraction whose
     * source entry lies in the shown directory.
     */
    public interface ArchiveCallback {
        void onArchiveEntrySelected(FileEntry entry);
    }

    /**
     * Parallel arrays from resources: encodingEntries holds the labels shown in the dialog and
     * encodingValues the matching values, so an index picked in the dialog maps directly into
     * encodingValues.
     */
    private String[] encodingEntries;
    private String[] encodingValues;
    private String encoding;
    private ArchiveCallback archiveCallback;
    /**
     * Set in setCurrentDirectory and read in onPrepareOptionsMenu to show or hide the extract-all
     * item.
     */
    private boolean canExtractAll = false;
    /**
     * Non-null only while bound; onExtract drops the request when it is null.
     */
    private FileOperationService operationService;
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder boundService) {
                    operationService =
                            ((FileOperationService.LocalBinder) boundService).getService();
                    operationService.addListener(ZipFileListFragment.this);
                    // While the fragment is in front and bound, the service runs in the background
                    // state; onPause promotes it again when work is pending.
                    operationService.demoteFromForeground();
                }

                public void onServiceDisconnected(ComponentName name) {
                    operationService = null;
                }
            };

    /**
     * Linear search; returns -1 when no value matches, including when encoding is null, because
     * equals(null) is false.
     */
    private int findEncodingIndex() {
        for (int i = 0; i < encodingValues.length; i++) {
            if (encodingValues[i].equals(encoding)) {
                return i;
            }
        }
        return -1;
    }

    private void reloadWithEncoding() {
        // Covers both a null and an empty encoding, so a first load without saved state uses the
        // stored preference.
        if (TextUtils.isEmpty(encoding)) {
            encoding = preferences.getZipEncoding();
        }
        // Nothing is loaded until a directory is set.
        if (currentDirectory != null) {
            BrowseState browseState = new BrowseState(currentDirectory, null);
            browseState.setEncoding(encoding);
            changeLocation(browseState, false);
            reload(true);
        }
    }

    private void showEncodingDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setTitle(getString(R.string.zip_encoding));
        builder.setNegativeButton(getString(R.string.cancel));
        // The current encoding's index marks the preselected item; -1 means none is marked.
        builder.setItems(encodingEntries, findEncodingIndex());
        // Sets this fragment as target so the choice comes back through onDialogButtonClicked with
        // tag "encoding".
        builder.setTargetFragment(this, 0);
        ConfirmDialog dialog = builder.build();
        dialog.show(getFragmentManager(), "encoding");
    }

    public static ZipFileListFragment newInstance(FileEntry viewEntry) {
        ZipFileListFragment instance = new ZipFileListFragment();
        Bundle args = new Bundle();
        if (viewEntry != null) {
            // Without a viewEntry the arguments bundle stays empty and no "directory" key is set.
            args.putParcelable("directory", viewEntry);
        }
        instance.setArguments(args);
        return instance;
    }

    private void extractAll() {
        FragmentManager fm = getFragmentManager();
        // Reuses a task fragment already added under this tag, so a second request does not attach
        // another one.
        ExtractTaskFragment fragment = (ExtractTaskFragment) fm.findFragmentByTag("ExtractFragment");
        if (fragment == null) {
            fragment = new ExtractTaskFragment();
            fragment.setTargetFragment(this, 0);
            fm.beginTransaction().add(fragment, "ExtractFragment").commit();
            // Runs the add right away so the fragment is attached before start is called on it.
            fm.executePendingTransactions();
        }
        fragment.start(currentDirectory);
    }

    /////////////////////////////////////////////////////
    // Callbacks - FileBrowserFragment
    /////////////////////////////////////////////////////

    @Override
    protected DirectoryLoader createLoadTask(ScrollState scrollState, int delay) {
        // The loader gets the encoding current at creation time, so a changed encoding needs a new
        // load to take effect.
        DirectoryLoader loader = new ZipDirectoryLoader(
                this, encoding, delay);
        loader.setTag(scrollState);
        return loader;
    }

    @Override
    protected boolean isAtRoot() {
        // Root is reported when the parent class says so, or else when location and directory are
        // both set and the roots contain the current directory; any missing value gives false.
        if (!super.isAtRoot()) {
            if (currentLocation == null
                    || currentDirectory == null
                    || !currentLocation.getRoots().contains(currentLocation.getDirectory())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void loadCurrentDirectory() {
        // Delay on widget preparation
        new Handler().post(new Runnable() {
            public void run() {
                // The posted runnable may run after the fragment is removed, so nothing loads
                // unless it is still added.
                if (isAdded()) {
                    reloadWithEncoding();
                }
            }
        });
    }

    /////////////////////////////////////////////////////
    // Callbacks - ConfirmDialog
    /////////////////////////////////////////////////////

    @Override
    public void onDialogButtonClicked(String tag, Bundle args, int which, boolean checked) {
        // Only a non-negative which from the "encoding" dialog is taken as an index into
        // encodingValues; other values are ignored.
        if (which >= 0 && tag.equals("encoding")) {
            encoding = encodingValues[which];
            BrowseState browseState = new BrowseState(currentDirectory, null);
            browseState.setEncoding(encoding);
            // Unlike reloadWithEncoding, the location is cleared first, so the reload starts fresh
            // with the new encoding.
            clearLocation();
            changeLocation(browseState, false);
            reload(true);
        }
    }

    @Override
    public void onDialogDismissed(String tag, Bundle args) {}

    /////////////////////////////////////////////////////
    // Callbacks - Operations
    /////////////////////////////////////////////////////

    @Override
    public void onExtract(FileEntry entry, FileEntry dest, boolean overwrite) {
        if (operationService != null) {
            // The single entry is wrapped in a list because an operation carries a list of items.
            List<FileEntry> selectedEntries = new ArrayList<>();
            selectedEntries.add(entry);
            OperationProgress operation = new OperationProgress();
            // Type 3 is the value onOperationFinished checks for.
            operation.type = 3;
            operation.target = dest;
            operation.items = selectedEntries;
            // The fragment's encoding goes with the operation so entry names are read the same way
            // as in the listing.
            operation.encoding = encoding;
            operation.overwrite = overwrite;
            operationService.submitOperation(operation);
        }
    }

    @Override
    public void onProgress(OperationProgress progress) {
        // Not used
    }

    @Override
    public void onItemProgress(OperationProgress progress, int percent) {
        // Not used
    }

    @Override
    public void onOperationFinished(OperationProgress progress, FailureInfo info) {
        // Only type 3, the type onExtract submits.
        if (progress.type == 3) {
            // Notify the attached context
            if (progress.target != null
                    && progress.items != null
                    && progress.items.size() > 0) {
                // Only the first item is checked, and the host is told only when it lies in the
                // shown directory.
                if (progress.items.get(0).isIn(currentDirectory)) {
                    archiveCallback.onArchiveEntrySelected(progress.target);
                }
            }
        }
    }

    @Override
    public void onCancelled() {
        // Do nothing.
    }

    /////////////////////////////////////////////////////
    // Callbacks - FileBrowserFragment
    /////////////////////////////////////////////////////

    @Override
    public void setCurrentDirectory(FileEntry directory) {
        super.setCurrentDirectory(directory);
        // Check if menu shows "extract all" menu
        if (directory != null && directory.isArchiveEntry()) {
            FileEntry parent = directory.getParent();
            // Extract-all is offered only at an entry whose parent is a readable archive root; any
            // other directory turns it off.
            canExtractAll = parent != null && parent.isArchiveRoot() && parent.canRead();
        } else {
            canExtractAll = false;
        }
    }

    @Override
    protected FileListAdapter createAdapter() {
        // A plain FileListAdapter is used, so archive entries get no ThumbnailAdapter previews.
        return new FileListAdapter(getActivity());
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Disables pull-to-refresh inside archives.
        refreshLayout.setEnabled(false);
    }

    /////////////////////////////////////////////////////
    // Callbacks - Fragment Lifecycle
    /////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set up callback for an archive
        if (context instanceof ArchiveCallback) {
            archiveCallback = (ArchiveCallback) context;
        } else {
            // A no-op callback keeps archiveCallback non-null, so onOperationFinished can call it
            // without a check.
            archiveCallback = new ArchiveCallback() {
                public void onArchiveEntrySelected(FileEntry entry) {}
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        encodingEntries = getResources().getStringArray(R.array.encoding_entries);
        encodingValues = getResources().getStringArray(R.array.encoding_values);
        // A saved encoding wins over the preference, because reloadWithEncoding only falls back
        // when encoding is empty.
        if (savedInstanceState != null && savedInstanceState.containsKey("encoding")) {
            encoding = savedInstanceState.getString("encoding");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_zip_file_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_extract_all) {
            extractAll();
            return true;
        } else if (id == R.id.menu_encoding) {
            showEncodingDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (operationService != null && operationService.hasOperations()) {
            operationService.promoteToForeground();
        } else {
            getActivity().stopService(new Intent(getActivity(), FileOperationService.class));
        }
        unbindOperationService();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Creating entries, bookmarking and properties are hidden inside archives.
        menu.findItem(R.id.menu_new).setVisible(false);
        menu.findItem(R.id.menu_add_bookmark).setVisible(false);
        menu.findItem(R.id.menu_property).setVisible(false);
        menu.findItem(R.id.menu_extract_all).setVisible(canExtractAll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is started before binding, so it keeps running after onPause unbinds and
        // only stops through stopService.
        getActivity().startService(new Intent(getActivity(), FileOperationService.class));
        bindOperationService();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written while encoding is null, so onCreate restores only a value that was
        // set.
        if (encoding != null) {
            outState.putString("encoding", encoding);
        }
    }

    /////////////////////////////////////////////////////
    // Operation Service Management
    /////////////////////////////////////////////////////

    void bindOperationService() {
        // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection fills
        // operationService once connected.
        getActivity().bindService(new Intent(getActivity(), FileOperationService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    void unbindOperationService() {
        if (operationService != null) {
            // The listener is removed before dropping the reference, so the service no longer
            // calls back into this fragment.
            operationService.removeListener(this);
            operationService = null;
        }
        getActivity().unbindService(serviceConnection);
    }
}
