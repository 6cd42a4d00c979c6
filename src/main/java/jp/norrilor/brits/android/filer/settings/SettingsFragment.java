/*
 * Shows the app's settings screen from an XML preference resource and keeps each preference
 * summary in step with the stored values. onCreate loads the resource, removes preferences
 * depending on FilerApplication.isSupported(), looks up the preferences it needs, attaches click
 * listeners and fills the summaries. onResume and onPause register and unregister this fragment as
 * the shared-preference listener, so theme and encoding updates happen only while it is resumed.
 * Clicks go through onPreferenceClick: the home entry opens a ConfirmDialog whose positive answer
 * comes back through onDialogButtonClicked, and the version entry counts rapid taps. The host,
 * taken from the attached context, supplies the current directory and applies theme changes.
 */
package jp.norrilor.brits.android.filer.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.norrilor.brits.android.filer.EasterActivity;
import jp.norrilor.brits.android.filer.application.FilerApplication;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.dialog.LicensesDialog;

/**
 * This manages settings in this application.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ConfirmDialog.DialogResultListener {

    public interface SettingsHost {
        /**
         * Get the parent 'FileEntry'
         * @return FileEntry instance. This may be null.
         */
        FileEntry getCurrentDirectory();

        /**
         * Update theme.
         */
        void updateTheme();
    }

    /**
     * Request code passed to setTargetFragment. The result itself is dispatched in
     * onDialogButtonClicked by the fragment tag "change_home".
     */
    private static final int
            DIALOG_CHANGE_HOME = 0;


    /**
     * Set in onAttach and never null afterwards, so callers such as showHomeDialog and
     * onSharedPreferenceChanged can use it without checks.
     */
    private SettingsHost host;

    /**
     * Maps a numeric theme id to its display name; built only in the else branch of onCreate, so
     * it stays null whenever themePref is null.
     */
    private SparseArray<String> themeNames = null;
    private Map<String, String> encodingNames = null;

    /**
     * Looked up once in onCreate and reused later to change summaries without repeating
     * findPreference calls.
     */
    private Preference homePathPref;
    private Preference themePref;
    private Preference zipEncodingPref;

    /**
     * Together with lastTapTime, tracks a run of taps on the version entry; both go back to zero
     * after the easter egg opens.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    // Settings manager.
    private AppPreferences service;

    /**
     * Fragments are recreated by the framework through the public no-argument constructor, so
     * state is set up in onAttach and onCreate instead.
     */
    public SettingsFragment() {
    }

    /**
     * Show confirmation dialog for home directory change.
     */
    private void showHomeDialog() {
        if (host.getCurrentDirectory() == null)
            return;

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        // Routes the dialog's result back to this fragment's onDialogButtonClicked.
        builder.setTargetFragment(this, DIALOG_CHANGE_HOME);
        builder.setMessage(this.getString(R.string.confirm_home_change));
        builder.setPositiveButton(this.getString(R.string.ok));
        builder.setNegativeButton(this.getString(R.string.cancel));
        // This tag must match the case label in onDialogButtonClicked, or confirming does nothing.
        builder.build().show(getFragmentManager(), "change_home");
    }

    private SparseArray<String> buildThemeNames() {
        SparseArray<String> result = new SparseArray<>();

        String[] themeNameList = getResources().getStringArray(R.array.theme_entries);
        String[] themeValues = getResources().getStringArray(R.array.theme_values);

        for (int i = 0; i < themeValues.length; i++) {
            // Pairs the two resource arrays by index, so they must have the same length, and every
            // theme value must parse as an integer or Integer.valueOf throws.
            result.put(Integer.valueOf(themeValues[i]), themeNameList[i]);
        }

        return result;
    }

    private Map<String, String> buildEncodingNames() {
        Map<String, String> result = new HashMap<>();

        String[] encodingNameArr = getResources().getStringArray(R.array.encoding_entries);
        String[] encodingValues = getResources().getStringArray(R.array.encoding_values);

        for (int i = 0; i < encodingValues.length; i++) {
            // Keys are the stored encoding values and values are their display names, pairing the
            // two arrays by index the same way buildThemeNames does.
            result.put(encodingValues[i], encodingNameArr[i]);
        }

        return result;
    }

    /**
     * Open the easter egg when version tapped continuously.
     * @return True if easter egg is open.
     */
    private boolean handleVersionTap() {
        // The window is measured from the first tap of the current run, because lastTapTime only
        // moves when the window expires. For example, taps at 0, 200, 400, 600 and 800 ms reach
        // five and open the activity. A tap 1100 ms after the first resets the count to zero, and
        // that tap then counts as one. Because lastTapTime starts at 0, the first tap always
        // starts a new run.
        if (Math.abs(lastTapTime - System.currentTimeMillis()) > 1000) {
            tapCount = 0;
            lastTapTime = System.currentTimeMillis();
        }

        tapCount++;

        // Taps one to four return false, so onPreferenceClick also reports the click as unhandled.
        if (tapCount < 5)
            return false;

        startActivity(new Intent(getActivity(), EasterActivity.class));

        lastTapTime = 0;
        tapCount = 0;
        return true;
    }

    /**
     * Update theme setting summary by selected theme.
     */
    private void updateThemeSummary() {
        if (themePref == null)
            return;

        // An id with no entry in themeNames, such as one missing from the resource arrays, gets an
        // empty summary.
        int theme = AppPreferences.getInstance(getActivity()).getThemeId();

        if (themeNames.get(theme) != null)
            themePref.setSummary(themeNames.get(theme));
        else
            themePref.setSummary("");
    }

    /**
     * Update encoding setting description if loaded.
     */
    private void updateEncodingSummary() {
        String enc = service.getZipEncoding();
        // An empty stored value or one missing from encodingNames clears the summary rather than
        // showing the raw value.
        if (TextUtils.isEmpty(enc) || !encodingNames.containsKey(enc))
            zipEncodingPref.setSummary("");
        else
            zipEncodingPref.setSummary(encodingNames.get(enc));
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle param, int which, boolean checked) {
        // Only the positive button does anything, so cancelling or dismissing leaves the home
        // unchanged.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;

        switch (tag) {
            case "change_home":
                FileEntry fileEntry = host.getCurrentDirectory();

                // Register current directory as a home.
                Bookmark bookmark = fileEntry.toBookmark();

                // Stores both the path and the bookmark type, then shows the new path as the
                // summary so the screen matches the saved value.
                AppPreferences.getInstance(getContext()).setHome(getContext(), bookmark.getPath(), bookmark.getType());

                // Update setting caption.
                homePathPref.setSummary(bookmark.getPath());
        }
    }

    @Override
    public void onDialogDismissed(String tag, Bundle param) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Always leaves host non-null, so later calls need no null check.
        host = context instanceof SettingsHost ? (SettingsHost) context : new SettingsHost() {
            @Override
            public FileEntry getCurrentDirectory() {
                return null;
            }

            @Override
            public void updateTheme() {

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the settings from an XML,
        addPreferencesFromResource(R.xml.pref_display);

        // Get application settings manager.
        service = AppPreferences.getInstance(getActivity());

        encodingNames = buildEncodingNames();

        // When true, the theme and hidden-file preferences are removed and the get_full_version
        // entry gets a click listener; otherwise the theme names are built and the
        // get_full_version entry is removed.
        if (FilerApplication.isSupported()) {
            // Hide the full version settings.
            PreferenceCategory category = (PreferenceCategory)findPreference("display");
            category.removePreference(findPreference("theme"));
            category.removePreference(findPreference("show_hidden"));
            findPreference("get_full_version").setOnPreferenceClickListener(this);
        } else {
            themeNames = buildThemeNames();
            themePref = findPreference("theme");

            // Hide for full version
            PreferenceCategory pc = (PreferenceCategory)findPreference("about");
            pc.removePreference(findPreference("get_full_version"));
        }

        // Update 'Set Home' label.
        homePathPref = findPreference("home_path");
        homePathPref.setSummary(service.getHomePath());
        homePathPref.setOnPreferenceClickListener(this);
        zipEncodingPref = findPreference("zip_encoding");
        findPreference("licenses").setOnPreferenceClickListener(this);
        findPreference("version").setOnPreferenceClickListener(this);
        findPreference("rate_application").setOnPreferenceClickListener(this);
        findPreference("version").setSummary("4.2.0");

        // Must run after service, encodingNames and the preference fields are set above, since
        // both summary methods read them.
        updateThemeSummary();
        updateEncodingSummary();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister to listen to value changes.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("home_path")) {
            showHomeDialog();
            return true;
        } else if (preference.getKey().equals("licenses")) {
            new LicensesDialog().show(getFragmentManager(), "OpenSourceLicensesDialogFragment");
            return true;
        } else if (preference.getKey().equals("version")) {
            // Returns whatever handleVersionTap reports, so only the fifth tap in a run counts as
            // handled.
            return handleVersionTap();
        }

        // Both store entries share this handler. When no app can handle the view intent, a toast
        // is shown and the method falls through to return false.
        try {
            if (preference.getKey().equals("get_full_version")) {
                Uri uri = Uri.parse("market://details?id=jp.norrilor.brits.android.filer.app");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else if (preference.getKey().equals("rate_application")) {
                Uri uri = Uri.parse("market://details?id=jp.norrilor.brits.android.filer.free");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start to listen value changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refresh settings.
     * @param sharedPreferences Reserved.
     * @param key Setting key name.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("theme")) {
            // Change theme for whole app.
            host.updateTheme();
        } else {
            // Reload the settings manager.
            service = AppPreferences.getInstance(getActivity());

            // Any key other than theme refreshes the settings manager, but only the encoding key
            // changes a summary on this screen.
            if (key.equals("zip_encoding"))
                updateEncodingSummary();
        }
    }
}
