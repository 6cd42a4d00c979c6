/*
 * Shows the space used and free for the path of the selected directory, as text, as a percentage
 * and as a GraphView ring. A selection change, the refresh button or any finished file operation
 * calls refreshUsage, which looks the numbers up in a StorageUsageTask off the main thread and
 * hands them to showUsage. The fragment binds to FileOperationService in onResume and unbinds in
 * onPause, so finished-operation events arrive only between those two calls.
 */
package jp.norrilor.brits.android.filer.ui.storage;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileChangeObserver;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * ストレージフラグメント.
 */
public class StorageFragment extends Fragment
        implements View.OnClickListener, FileOperationService.OperationListener {
    /**
     * Null until onSelectionChanged first runs, and refreshUsage waits for it.
     */
    private FileEntry selectedFile;
    private TextView usedText;
    private TextView availableText;
    private TextView usedPercentText;
    private GraphView graph;
    private FileOperationService service;
    private StorageUsageTask usageTask;

    /**
     * Runs from onResume and is skipped when there is no Context; the listener is added later in
     * onServiceConnected, once the binding is up.
     */
    private void bindToService() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.bindService(new Intent(context, FileOperationService.class), connection, Context
                .BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before the reference is dropped, so the service stops calling a
     * paused fragment; unbindService then pairs with the bind made in onResume.
     */
    private void unbindFromService() {
        if (service != null) {
            service.removeListener(StorageFragment.this);
            service = null;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.unbindService(connection);
    }

    /**
     * Does nothing until a selection has arrived. The lookup runs on the shared thread pool; a new
     * one cancels the one in flight, so an older result cannot overwrite a newer one.
     */
    public void refreshUsage() {
        if (selectedFile != null) {
            if (usageTask != null) {
                usageTask.cancel(false);
            }
            usageTask = new StorageUsageTask(this);
            usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedFile.getPath());
        }
    }

    /**
     * The directory of the new state becomes the path that is measured.
     */
    public void onSelectionChanged(BrowseState state) {
        selectedFile = state.getDirectory();
        refreshUsage();
    }

    /**
     * Fills the texts and the graph from a lookup result, on the main thread through
     * onPostExecute. A null result shows zero used, zero free, an empty percentage and an empty
     * ring. Free is total minus used, and the percentage is truncated: used 1 and total 3 gives
     * 33.
     */
    public void showUsage(FileChangeObserver.Usage usage) {
        long used = 0;
        long free;
        long total = 0;
        if (usage != null) {
            used = usage.used;
            total = usage.total;
            free = usage.total - used;
        } else {
            free = 0;
        }
        final String u = FileUtils.formatSizeLocalized(used, getContext());
        final String f = FileUtils.formatSizeLocalized(free, getContext());
        usedText.setText(u);
        availableText.setText(f);
        String s = "";
        // A zero total leaves the percentage text empty instead of dividing by zero.
        if (total > 0) {
            long percent = ((used * 100) / total);
            s = String.valueOf(percent);
        }
        usedPercentText.setText(s);
        graph.setUsage(used, total);
        graph.invalidate();
    }

    /**
     * The binder is cast to the service's LocalBinder, so this connection only works with a binder
     * of that local type.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            StorageFragment.this.service = ((FileOperationService.LocalBinder) service)
                    .getService();
            StorageFragment.this.service.addListener(StorageFragment.this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onClick(View v) {
        // Only the refresh button is registered with this listener, in onViewCreated.
        if (v.getId() == R.id.refresh_button) {
            refreshUsage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_storage, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindFromService();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindToService();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usedText = view.findViewById(R.id.text_storage_used);
        availableText = view.findViewById(R.id.text_storage_available);
        usedPercentText = view.findViewById(R.id.text_storage_used_percent);
        graph = view.findViewById(R.id.graph);
        view.findViewById(R.id.refresh_button).setOnClickListener(this);

    }

    @Override
    public void onProgress(OperationProgress progress) {
        // nop
    }

    @Override
    public void onItemProgress(OperationProgress progress, int percent) {
        // nop
    }

    /**
     * Any finished operation, failed or not, may have changed the space used, so the numbers are
     * looked up again.
     */
    @Override
    public void onOperationFinished(OperationProgress progress, FailureInfo failure) {
        refreshUsage();
    }

    @Override
    public void onCancelled() {
        // nop
    }


    /**
     * Static and holding the fragment weakly, so a pending lookup does not keep the fragment
     * alive; both callbacks return or skip once it has been collected.
     */
    static class StorageUsageTask extends AsyncTask<String, Void, FileChangeObserver.Usage> {
        private WeakReference<StorageFragment> fragmentRef;

        private StorageUsageTask(StorageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected FileChangeObserver.Usage doInBackground(String... strings) {
            StorageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // A detached fragment has no Context, so no lookup is made and the result is null.
            Context context = fragment.getContext();
            if (context == null) {
                return null;
            }
            // strings[0] is the directory path passed in by refreshUsage.
            return FileChangeObserver.getInstance(context).getUsage(context, strings[0]);
        }

        @Override
        protected void onPostExecute(FileChangeObserver.Usage usage) {
            StorageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showUsage(usage);
            }
        }
    }
}
