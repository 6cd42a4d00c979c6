package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toolbar;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.settings.SettingsFragment;

/**
 * Hosts SettingsFragment. The directory the list showed is passed in, so it can be set as home.
 * Returns RESULT_OK once any setting has changed, so the caller applies the new settings.
 */
public class SettingActivity extends BaseActivity implements SettingsFragment.SettingsHost {

    private static final String EXTRA_DIRECTORY = "directory";
    private static final String STATE_CHANGED = "settings_changed";

    private boolean changed = false;

    /**
     * Kept in a field, because the preferences hold their listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    markChanged();
                }
            };

    /**
     * Create the intent that opens the settings.
     * @param context Context.
     * @param currentDir Directory shown in the file list. This may be null.
     * @return Intent for this activity.
     */
    public static Intent createIntent(Context context, FileEntry currentDir) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(EXTRA_DIRECTORY, currentDir);
        return intent;
    }

    private void markChanged() {
        changed = true;
        setResult(Activity.RESULT_OK);
    }

    private void setupToolbar() {
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.setting);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public FileEntry getCurrentDirectory() {
        return getIntent().getParcelableExtra(EXTRA_DIRECTORY);
    }

    @Override
    public void updateTheme() {
        // The new theme is applied by BaseActivity.onCreate of the recreated activity.
        markChanged();
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        setupToolbar();

        // A change made before recreation (e.g. the theme) must still be reported.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_CHANGED, false)) {
            markChanged();
        }

        // A fragment restored after recreation is kept, not replaced.
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(changeListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CHANGED, changed);
    }
}
