/*
 * Shows the bundled licenses HTML asset in a web view that forms the body of an alert dialog, with
 * a title and an OK button that only closes it.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import jp.norrilor.brits.android.filer.free.R;

public class LicensesDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    WebView webView = new WebView(getActivity());
    webView.loadUrl("file:///android_asset/licenses.html");
    // Transparent so the dialog's own background shows behind the page.
    webView.setBackgroundColor(Color.TRANSPARENT);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(webView);
    builder.setTitle(getString(R.string.open_source_licenses));
    builder.setPositiveButton(getString(R.string.ok), null);
    return builder.create();
  }
}
