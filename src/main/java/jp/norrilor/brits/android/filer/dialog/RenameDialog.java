/*
 * Asks the user for a file name and hands it to a listener that decides whether the dialog may
 * close. Title, hint, button text, info line and starting name come from the arguments built by
 * newInstance; onAttach resolves the listener and onCreateDialog builds the views. The positive
 * button is rewired on show so a rejected name keeps the dialog open, letting the caller report
 * the problem through showError. Both the cancel button and cancelling the dialog end in
 * onRenameCanceled.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.FileNameFilter;

public class RenameDialog extends DialogFragment {
  private RenameListener listener;
  private EditText nameText;
  private String name;
  private String info;
  private String title;
  private String hint;
  private String buttonText;

  /**
   * Handles both buttons. The positive path is reached through okClickListener; the negative one
   * comes straight from the AlertDialog, which then closes the dialog by itself.
   */
  final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // Surrounding spaces are dropped, so "  notes.txt " reaches the listener as "notes.txt".
        String newName = nameText.getText().toString().trim();
        // The dialog only closes when the listener accepts the name
        if (listener.onConfirm(RenameDialog.this, getTag(), newName)) {
          dismiss();
        }
      } else {
        listener.onRenameCanceled();
      }
    }
  };

  public static RenameDialog newInstance(String title, String hint, String button, String name,
      String info) {
    RenameDialog fragment = new RenameDialog();
    Bundle arg = new Bundle();
    arg.putString("name", name);
    arg.putString("info", info);
    arg.putString("title", title);
    arg.putString("hint", hint);
    arg.putString("button", button);
    fragment.setArguments(arg);

    return fragment;
  }

  /**
   * Does nothing until onCreateDialog has created the text field; the error is shown on the field
   * itself.
   */
  public void showError(CharSequence msg) {
    if (nameText != null) {
      nameText.setError(msg);
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // Tries the target fragment first, then the hosting activity, else a fallback that accepts
    // every name so the dialog still closes.
    if (getTargetFragment() != null && getTargetFragment() instanceof RenameListener) {
      listener = (RenameListener) getTargetFragment();
    } else if (activity instanceof RenameListener) {
      listener = (RenameListener) activity;
    } else {
      listener = new RenameListener() {
        @Override
        public boolean onConfirm(RenameDialog dialog, String tag, String name) {
          return true;
        }

        @Override
        public void onRenameCanceled() {
        }
      };
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    listener.onRenameCanceled();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    info = getArguments().getString("info");
    title = getArguments().getString("title");
    hint = getArguments().getString("hint");
    buttonText = getArguments().getString("button");

    // Name precedence: saved state holding "name", then the argument, then an empty string when no
    // argument was given.
    if (savedInstanceState != null && savedInstanceState.containsKey("name")) {
      name = savedInstanceState.getString("name");
    } else if (!getArguments().containsKey("name")) {
      name = "";
    } else {
      name = getArguments().getString("name");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_name, null);
    builder.setView(view);
    builder.setTitle(title);
    builder.setPositiveButton(buttonText, dialogClickListener);
    builder.setNegativeButton(getString(R.string.cancel), dialogClickListener);

    nameText = view.findViewById(R.id.name_text);
    // Typed text passes through FileNameFilter before it reaches the field.
    InputFilter[] filters = new InputFilter[] { new FileNameFilter() };
    nameText.setFilters(filters);
    nameText.setText(name);
    nameText.setHint(hint);

    TextView infoText = view.findViewById(R.id.info_text);
    // The info line is hidden when info is null or empty.
    if (TextUtils.isEmpty(info)) {
      infoText.setVisibility(View.GONE);
    } else {
      infoText.setVisibility(View.VISIBLE);
      infoText.setText(info);
    }

    AlertDialog dialog = builder.create();
    // Opens the soft keyboard with the dialog so the name can be edited at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // Replace the default handler so the dialog is not dismissed automatically
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(okClickListener);
      }
    });
    return dialog;
  }

  final View.OnClickListener okClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Routes the click through dialogClickListener as a positive press, using the current dialog
      // as its source.
      dialogClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    }
  };

  /**
   * onConfirm returns true to let the dialog close. onRenameCanceled fires both on the cancel
   * button and when the dialog is cancelled.
   */
  public interface RenameListener {
    boolean onConfirm(RenameDialog dialog, String tag, String newName);

    void onRenameCanceled();
  }
}
