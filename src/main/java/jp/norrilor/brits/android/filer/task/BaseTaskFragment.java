/*
 * A base class for headless task fragments. It keeps itself across configuration changes and, when
 * its work is done, reports back to whoever owns it. Subclasses do the work and call finishTask.
 * The owner is found by checking the target fragment first and then the activity.
 */
package jp.norrilor.brits.android.filer.task;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Headless fragment that runs one user task (dialogs and their answers) and outlives
 * configuration changes. When the task ends, finishTask tells the target fragment, or else the
 * activity, so the owner can remove it.
 */
public class BaseTaskFragment extends Fragment {

    public interface TaskListener {
        void onTaskFinished(Fragment fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the task's fields across activity recreation instead of
        // restarting the task.
        setRetainInstance(true);
    }

    /**
     * Does nothing when neither the target fragment nor the activity is a TaskListener.
     */
    protected void finishTask() {
        // The target fragment is checked first, so when both it and the activity are listeners,
        // only the target is told.
        if (getTargetFragment() instanceof TaskListener) {
            ((TaskListener) getTargetFragment()).onTaskFinished(this);
        } else if (getActivity() instanceof TaskListener) {
            ((TaskListener) getActivity()).onTaskFinished(this);
        }
    }
}
