package jp.norrilor.brits.android.filer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.EasterActivity;
import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.SettingActivity;
import jp.norrilor.brits.android.filer.TestHost;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.AppPreferences;

/** The settings, opened from the drawer, and the hidden screen behind the version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("Music/song.mp3");

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                TestHost.run(10);
                return;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsFromTheDrawerSetHomeAndEncodingAndApplyOnReturn() throws Exception {
        FileListActivity files = TestHost.start();
        TestHost.row(files, "Music").performClick();
        TestHost.waitForList(files);

        TestHost.tapDrawer(files, "Settings");
        Intent intent = shadowOf(files).getNextStartedActivityForResult().intent;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
            Intent.CREATOR.createFromParcel(parcel)).setup().get();
        TestHost.run(100);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);

        // the free version hides the theme and hidden files; version and licenses are shown
        assertNull(fragment.findPreference("theme"));
        assertNull(fragment.findPreference("show_hidden"));
        assertEquals("4.2.0", fragment.findPreference("version").getSummary());
        tap(fragment, "licenses");
        AlertDialog licenses = TestHost.dialog(settings, "OpenSourceLicensesDialogFragment");
        WebView page = webView(licenses.getWindow().getDecorView());
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(settings.getAssets().open("licenses.html").read() > 0);
        licenses.dismiss();

        // home: asks, then the current folder is the start folder
        tap(fragment, "home_path");
        TestHost.dialog(settings, "change_home").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(10);
        String music = storage.file("Music").getAbsolutePath();
        assertEquals(music, fragment.findPreference("home_path").getSummary());

        // zip encoding: the chosen name is the summary
        tap(fragment, "zip_encoding");
        ListPreference encoding = (ListPreference) fragment.findPreference("zip_encoding");
        ((AlertDialog) encoding.getDialog()).getListView().performItemClick(null, 4, 4);
        TestHost.run(10);
        assertEquals("Japanese (Shift_JIS)", encoding.getSummary());
        assertEquals("Shift_JIS", AppPreferences.getInstance(settings).getZipEncoding());

        // back in the list, a changed setting applies
        tap(fragment, "show_extensions");
        settings.finish();
        shadowOf(files).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        TestHost.run(100);
        assertEquals(Arrays.asList("Music", "[1 file]", "song"), TestHost.screen(files));

        files.finish();
        assertEquals("Music", TestHost.screen(TestHost.start()).get(0));
    }

    @Test
    public void fiveQuickVersionTapsOpenTheHiddenScreenAndStoreLinksOpenOrToast() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
            SettingActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        TestHost.run(100);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);

        for (int i = 0; i < 4; i++) {
            tap(fragment, "version");
        }
        TestHost.sleep(1100);
        for (int i = 0; i < 4; i++) {
            tap(fragment, "version");
        }
        assertNull(shadowOf(settings).getNextStartedActivity());
        tap(fragment, "version");
        assertEquals(EasterActivity.class.getName(),
            shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(fragment, "rate_application");
        assertEquals(settings.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.norrilor.brits.android.filer.free"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Details";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(store, info);
        tap(fragment, "rate_application");
        assertEquals(store.getData(), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void hiddenScreenIsFullScreenThanksOnceAndATapTogglesTheBars() {
        ActivityController<EasterActivity> controller = Robolectric.buildActivity(EasterActivity.class).setup();
        EasterActivity easter = controller.get();
        View decor = easter.getWindow().getDecorView();
        assertEquals(easter.getString(R.string.easter_license), ShadowToast.getTextOfLatestToast());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        easter.findViewById(R.id.easter_image).performClick();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        easter.findViewById(R.id.easter_image).performClick();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        controller.recreate();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
