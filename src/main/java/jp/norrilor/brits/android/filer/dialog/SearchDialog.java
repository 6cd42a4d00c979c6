/*
 * Collects a keyword and a file category, packs them into a SearchQuery and passes it to a
 * listener when Search is pressed. The listener is resolved in onCreate, preferring the target
 * fragment, then the activity, then a no-op. The views are looked up in onCreateDialog and read
 * only inside the click handler. Cancel closes the dialog without calling the listener.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.SearchQuery;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class SearchDialog extends DialogFragment {
  private EditText keywordText;
  private Spinner typeSpinner;
  private SearchListener listener;

  public interface SearchListener {
    void onSearch(SearchQuery query);
  }

  public static SearchDialog newInstance() {
    return new SearchDialog();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getTargetFragment() != null && getTargetFragment() instanceof SearchListener) {
      listener = (SearchListener) getTargetFragment();
    } else if (getActivity() instanceof SearchListener) {
      listener = (SearchListener) getActivity();
    } else {
      listener = new SearchListener() {

        @Override
        public void onSearch(SearchQuery query) {
        }
      };
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    View view = View.inflate(getActivity(), R.layout.dlg_search, null);
    builder.setView(view);
    builder.setTitle(R.string.search);
    builder.setPositiveButton(getString(R.string.search), okClickListener);
    builder.setNegativeButton(getString(R.string.cancel), null);

    keywordText = view.findViewById(R.id.keyword_text);
    typeSpinner = view.findViewById(R.id.type_spinner);

    Dialog dialog = builder.create();
    // Shows the keyboard as soon as the dialog opens so the keyword can be typed right away.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    return dialog;
  }

  /**
   * Registered only on the positive button, so this dialog's buttons never reach the negative
   * branch.
   */
  final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
    // Maps the spinner position to the search type code
    private int positionToType(int position) {
      switch (position) {
        case 0:
        default:
          return 0;

        case 1:
          return FileUtils.CAT_IMAGE;

        case 2:
          return FileUtils.CAT_AUDIO;

        case 3:
          return FileUtils.CAT_MOVIE;

        case 4:
          return FileUtils.CAT_TEXT;
      }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // A blank keyword is still sent, as an empty string after trimming.
          String text = keywordText.getText().toString().trim();
          int type = positionToType(typeSpinner.getSelectedItemPosition());
          SearchQuery query = new SearchQuery();
          query.setKeyword(text);
          query.setType(type);
          // After this returns the AlertDialog closes itself, since the positive button is not
          // rewired here.
          listener.onSearch(query);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          break;
      }
    }
  };
}
