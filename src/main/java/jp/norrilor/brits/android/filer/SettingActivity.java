package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.settings.SettingsFragment;

/**
 * Hosts SettingsFragment. The directory the list showed is passed in, so it can be set as home.
 */
public class SettingActivity extends BaseActivity implements SettingsFragment.SettingsHost {

    private static final String EXTRA_DIRECTORY = "directory";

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

    private void setupToolbar() {
        setActionBar(findViewById(R.id.toolbar));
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
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        setupToolbar();

        // A fragment restored after recreation is kept, not replaced.
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
