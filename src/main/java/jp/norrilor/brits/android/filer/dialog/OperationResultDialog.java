/*
 * Shows a queue of failure results one at a time in a single dialog, starting with the head of the
 * list. The list arrives through the fragment arguments, is restored from saved state after
 * recreation, and is saved again so the remaining items survive. Each OK press drops the head and
 * redraws the views, and the dialog dismisses itself once the list runs empty. The listener
 * resolved in onAttach hears only about cancellation, not about the OK path.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.ui.view.FileInfoView;

public class OperationResultDialog extends DialogFragment {
  /**
   * Tries the target fragment, then the activity, then a no-op fallback, so it is set in every
   * branch of onAttach.
   */
  private ConfirmDialog.DialogResultListener listener;
  private TextView messageText;
  private FileInfoView fileInfo;
  private ArrayList<FailureInfo> results = new ArrayList<>();

  public static OperationResultDialog newInstance(ArrayList<FailureInfo> results) {
    OperationResultDialog fragment = new OperationResultDialog();
    Bundle arg = new Bundle();
    arg.putParcelableArrayList("result", results);
    fragment.setArguments(arg);

    return fragment;
  }

  /**
   * Reads only the head of the list. An empty list or a null head leaves the views as they were,
   * and a head without a location hides the file row.
   */
  private void updateViews() {
    if (results.size() == 0) {
      return;
    }
    FailureInfo result = results.get(0);
    if (result != null) {
      messageText.setText(result.getMessage(getActivity()));
      if (result.getLocation() != null) {
        fileInfo.setVisibility(View.VISIBLE);
        fileInfo.setFile(result.getLocation());
      } else {
        fileInfo.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Wraps a single failure in a one-element list for newInstance.
   */
  public static OperationResultDialog createForItem(FailureInfo item) {
    ArrayList<FailureInfo> results = new ArrayList<>();
    results.add(item);

    return newInstance(results);
  }

  // Drops the shown result; returns false when no result is left to show
  private boolean showNext() {
    // Example: with three results, the first OK leaves two and shows the next. The third OK leaves
    // none and returns false, and the click handler then dismisses.
    results.remove(0);

    if (results.size() == 0) {
      return false;
    }

    updateViews();
    return true;
  }

  public void addResult(FailureInfo result) {
    results.add(result);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (getTargetFragment() != null
        && getTargetFragment() instanceof ConfirmDialog.DialogResultListener) {
      listener = (ConfirmDialog.DialogResultListener) getTargetFragment();
    } else if (getActivity() instanceof ConfirmDialog.DialogResultListener) {
      listener = (ConfirmDialog.DialogResultListener) getActivity();
    } else {
      listener = new ConfirmDialog.DialogResultListener() {
        @Override
        public void onDialogDismissed(String tag, Bundle arg) {
        }

        @Override
        public void onDialogButtonClicked(String tag, Bundle arg, int which, boolean checked) {
        }
      };
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    listener.onDialogDismissed(getTag(), getArguments());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state is used only when it holds the key written by onSaveInstanceState, so a
    // recreated dialog resumes at the item still on screen instead of restarting from the original
    // list.
    Bundle bundle = savedInstanceState != null && savedInstanceState.containsKey("result") ?
        savedInstanceState : getArguments();

    results = bundle.getParcelableArrayList("result");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_operation_result, null);
    messageText = view.findViewById(R.id.message_text);
    fileInfo = view.findViewById(R.id.file_info);

    builder.setView(view);
    builder.setPositiveButton(getString(R.string.ok), null);

    final AlertDialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // Keep the dialog open while further results remain
        AlertDialog dialog = (AlertDialog) dialogInterface;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okClickListener);
      }
    });

    // Fills the views before the dialog is returned, so the first result is visible when it
    // appears.
    updateViews();

    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("result", results);
  }

  final View.OnClickListener okClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (!showNext()) {
        dismiss();
      }
    }
  };
}
