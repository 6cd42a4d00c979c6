/*
 * Shows the progress of file operations run by FileOperationService, with a cancel button. The
 * fragment binds to the service in onResume, registers itself as the service's listener once
 * connected, and unregisters and unbinds in onPause. Progress callbacks update the bar and labels
 * and tell a ProgressListener to show or hide the panel. Failed results are gathered into a single
 * dialog found by its tag.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.dialog.OperationResultDialog;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationMessages;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;

public class ProgressFragment extends Fragment implements FileOperationService.OperationListener {
    private TextView progressText, actionText;
    private ProgressBar progressBar;
    private ProgressListener listener;
    private FileOperationService operationService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProgressListener) {
            listener = (ProgressListener)context;
        } else if (getTargetFragment() instanceof ProgressListener) {
            listener = (ProgressListener)getTargetFragment();
        } else {
            listener = new ProgressListener() {
                @Override
                public void onHideProgress() {}
                @Override
                public void onShowProgress() {}
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        unbindOperationService();
    }

    @Override
    public void onResume() {
        super.onResume();

        bindOperationService();
        resetProgress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        actionText = view.findViewById(R.id.action_text);
        progressText = view.findViewById(R.id.progress_text);
        // A maximum of 100 lets percent values from the service be set directly.
        progressBar.setMax(100);

        View button = view.findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOperation();
            }
        });
    }

    private void bindOperationService() {
        Intent intent = new Intent(getActivity(), FileOperationService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before the reference is dropped, so no further callbacks reach this
     * paused fragment. unbindService runs whether or not the connection has arrived yet.
     */
    private void unbindOperationService() {
        if (operationService != null) {
            operationService.removeListener(this);

            operationService = null;
        }

        getActivity().unbindService(serviceConnection);
    }

    private void cancelOperation() {
        if (operationService != null) {
            operationService.cancelOperations();
        }
    }

    /**
     * A positive percent switches to a determinate bar, so 42 shows the bar at 42 and the text
     * "42%". 0 or less makes the bar indeterminate and leaves the text unchanged.
     */
    private void updateProgress(int progress) {
        if (progress > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
            progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    private void updateAction(int action) {
        actionText.setText(OperationMessages.getActionText(action));
    }

    private void showError(FailureInfo result) {
        // An error dialog that is already showing collects further results; otherwise a new one is
        // created with this fragment as its target.
        FragmentManager fm = getFragmentManager();
        OperationResultDialog dialog = (OperationResultDialog)fm.findFragmentByTag("operation_error");

        if (dialog != null) {
            dialog.addResult(result);
        } else {
            DialogFragment df = OperationResultDialog.createForItem(result);
            df.setTargetFragment(this, 0);
            df.show(fm, "operation_error");
        }
    }

    private void resetProgress() {
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);
        progressText.setText("");
        actionText.setText("");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            operationService = ((FileOperationService.LocalBinder)service).getService();
            operationService.addListener(ProgressFragment.this);

            // Re-shows the progress panel when operations were already running before this
            // fragment bound.
            if (operationService.hasOperations()) {
                listener.onShowProgress();
            }
        }

        // Only clears the reference; the listener registration went with the disconnected service.
        public void onServiceDisconnected(ComponentName className) {
            operationService = null;
        }
    };

    /**
     * A new item starts with cleared labels and an indeterminate bar until onItemProgress reports
     * a percentage.
     */
    @Override
    public void onProgress(OperationProgress progress) {
        listener.onShowProgress();

        resetProgress();
        updateAction(progress.action);
        updateProgress(0);
    }

    @Override
    public void onItemProgress(OperationProgress progress, int percent) {
        updateAction(progress.action);
        updateProgress(percent);
    }

    @Override
    public void onOperationFinished(OperationProgress progress, FailureInfo result) {
        // A code of 0 means success and shows nothing.
        if (result.getCode() != 0) {
            showError(result);
        }
    }

    @Override
    public void onCancelled() {
        listener.onHideProgress();
    }

    /**
     * Implemented by the host activity or the target fragment to show or hide the progress panel.
     */
    public interface ProgressListener {
        void onShowProgress();
        void onHideProgress();
    }
}
