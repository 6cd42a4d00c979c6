/*
 * Full-screen image screen that shows a license toast once and toggles the system bars when the
 * image is tapped. The showMessage flag goes into the saved instance state, so the toast appears
 * on first creation but not again after the activity is recreated. System UI is hidden on creation
 * and again on every window focus change.
 */
package jp.norrilor.brits.android.filer;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.ActivityUtils;

public class EasterActivity extends BaseActivity implements View.OnClickListener {

    private static String SHOW_MESSAGE_KEY = "show_message";
    private boolean showMessage = true;

    private void restoreState(Bundle savedInstanceState) {
        // Keeps the default true when there is no bundle or no key, i.e. on a first launch.
        if (savedInstanceState != null && savedInstanceState.containsKey(SHOW_MESSAGE_KEY)) {
            showMessage = savedInstanceState.getBoolean(SHOW_MESSAGE_KEY);
        }
    }

    @Override
    protected int applyTheme() {
        ActivityUtils.applyTheme(this, 2);
        return 2;
    }

    @Override
    public void onClick(View v) {
        // The bars count as shown while the FULLSCREEN bit is clear in the decor view's visibility
        // flags; the tap flips that state.
        boolean showUiVisible = (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        if (showUiVisible) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_easter);
        restoreState(savedInstanceState);
        findViewById(R.id.easter_image).setOnClickListener(this);
        if (showMessage) {
            Toast.makeText(this, getString(R.string.easter_license), Toast.LENGTH_LONG).show();
            showMessage = false;
        }
        hideSystemUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_MESSAGE_KEY, showMessage);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

}
