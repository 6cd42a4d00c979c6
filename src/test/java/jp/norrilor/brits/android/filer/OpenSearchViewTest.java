/*
 * Tests opening files from the list, the view-options drawer and search, all on a storage fixture.
 * Files are opened by row taps; the tests read the started intents, and a dialog opens when the
 * type is unknown. View options are set through drawer buttons and checked on the visible rows.
 * Search is driven through its dialog (`submitSearch`), and `search` also waits for the list; the
 * tests then check the resulting screen and toasts. `sort` clicks a sort button and reads the
 * three root files, which sit at screen positions 5 to 7.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;

/** Open a file, the view options panel, search. */
@RunWith(RobolectricTestRunner.class)
public class OpenSearchViewTest {

    /**
     * The root holds two folders and three files with distinct extensions; Pictures and its
     * subfolder give "png" matches at two depths.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage(
        "Music/", "Pictures/cat.png", "Pictures/sub/dog.png", "Pictures/sub/png.txt", "b.zzz", "a.apk", "c.txt");

    @Before
    public void setUp() {
        // Timestamps for the date sort: b.zzz is newest, then a.apk, then c.txt.
        storage.file("a.apk").setLastModified(2_000_000_000_000L);
        storage.file("b.zzz").setLastModified(3_000_000_000_000L);
        storage.file("c.txt").setLastModified(1_000_000_000_000L);
    }

    @Test
    public void tapsOpenFilesInTheirAppsAsksTypeInstallsApk() {
        FileListActivity activity = TestHost.start();
        BrowseNavigationTest.open(activity, "Pictures");
        // A picture's row starts ACTION_VIEW with the file URI and "image/png", and this app's
        // ImageViewerActivity resolves it.
        TestHost.row(activity, "cat.png").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(storage.file("Pictures/cat.png")), view.getData());
        assertEquals("image/png", view.getType());
        assertEquals(ImageViewerActivity.class.getName(),
            activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        activity.onBackPressed();
        TestHost.waitForList(activity);
        // No MIME type: the file-type dialog, and the chosen type ("Text") is used.
        TestHost.row(activity, "b.zzz").performClick();
        // No activity starts until a type is picked; choosing the first item in "file_select"
        // gives "text/plain".
        TestHost.run(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestHost.dialog(activity, "file_select").getListView().performItemClick(null, 0, 0);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // An .apk is not viewed but handed to ACTION_INSTALL_PACKAGE with its file URI.
        TestHost.row(activity, "a.apk").performClick();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, view.getAction());
        assertEquals(Uri.fromFile(storage.file("a.apk")), view.getData());
    }

    @Test
    public void withoutAnAppAToastAndTheChooserSettingForcesTheChooser() {
        // With "use_chooser" on, even a resolvable text file goes through ACTION_CHOOSER wrapping
        // the view intent.
        BrowseNavigationTest.prefs().putBoolean("use_chooser", true).commit();
        FileListActivity activity = TestHost.start();
        TestHost.row(activity, "c.txt").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        BrowseNavigationTest.prefs().putBoolean("use_chooser", false).commit();
        // After the preference is turned off, onSettingsChanged runs so the activity picks up the
        // change. The app then makes activity resolution checked, so nothing can handle text and a
        // toast is shown instead.
        activity.onSettingsChanged();
        TestHost.run(100);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestHost.row(activity, "c.txt").performClick();
        assertEquals("No app can open this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewOptionsChangeTheListAtOnceAreKeptPerFolderAndApplyToAll() {
        FileListActivity activity = TestHost.start();
        // The view-options menu opens the end drawer; settle lets the drawer animation finish
        // before isDrawerOpen is read.
        TestHost.menu(activity, R.id.menu_view_option);
        BrowseNavigationTest.settle(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(Gravity.END));

        activity.findViewById(R.id.grid_button).performClick();
        TestHost.run(100);
        // Grid rows carry info_container, and detail rows carry file_date_text; each row is looked
        // up again after the layout change.
        assertNotNull(TestHost.row(activity, "c.txt").findViewById(R.id.info_container));
        activity.findViewById(R.id.details_button).performClick();
        TestHost.run(100);
        assertNotNull(TestHost.row(activity, "c.txt").findViewById(R.id.file_date_text));
        // Size: largest first; type: by extension; date: newest first, and a second tap reverses it.
        sort(activity, R.id.sort_size_button, "c.txt", "a.apk", "b.zzz");
        sort(activity, R.id.sort_type_button, "a.apk", "c.txt", "b.zzz");
        sort(activity, R.id.sort_date_button, "b.zzz", "a.apk", "c.txt");
        sort(activity, R.id.sort_date_button, "c.txt", "a.apk", "b.zzz");

        // Another folder keeps its own (default) options; back here the choice is restored.
        BrowseNavigationTest.open(activity, "Pictures");
        // Pictures has never been set, so its rows use the default layout, which has no date text.
        assertNull(TestHost.row(activity, "cat.png").findViewById(R.id.file_date_text));
        activity.findViewById(R.id.grid_button).performClick();
        // Grid is chosen for Pictures only. The first back closes the drawer, and settle is needed
        // before the second back leaves the folder.
        activity.onBackPressed();
        BrowseNavigationTest.settle(activity);
        activity.onBackPressed();
        TestHost.waitForList(activity);
        // Back at the root, the last date order (oldest first) and the details layout come back
        // from that folder's saved options.
        assertEquals(Arrays.asList("c.txt", "a.apk", "b.zzz"), TestHost.screen(activity).subList(5, 8));
        assertNotNull(TestHost.row(activity, "c.txt").findViewById(R.id.file_date_text));

        // "Apply to all folders" makes these options the default, also for Pictures.
        ((Toolbar) activity.findViewById(R.id.view_option_toolbar)).getMenu()
            .performIdentifierAction(R.id.menu_apply_to_folders, 0);
        BrowseNavigationTest.open(activity, "Pictures");
        assertNotNull(TestHost.row(activity, "cat.png").findViewById(R.id.file_date_text));
    }

    @Test
    public void searchListsMatchesFromSubfoldersAndBackReturns() {
        FileListActivity activity = TestHost.start();
        TestHost.menu(activity, R.id.menu_search);
        // Type position 1 with "PNG" matches cat.png and dog.png from a subfolder; upper case in
        // the keyword does not stop them matching. png.txt is not listed.
        search(activity, "PNG", 1);
        assertEquals(Arrays.asList("Search", "[2 files]", "cat.png", "dog.png"), TestHost.screen(activity));
        assertEquals("Found 2 files.", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        TestHost.waitForList(activity);
        // Back after a search returns to the browse list and its folder header.
        assertEquals(Arrays.asList("Internal storage", "[2 folders]"), TestHost.screen(activity).subList(0, 2));
    }

    @Test
    public void aSearchCutOffByLeavingRunsAgainOnReturn() {
        // The controller is kept so the test can run the lifecycle calls itself.
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class);
        FileListActivity activity = TestHost.start(controller);
        TestHost.menu(activity, R.id.menu_search);
        submitSearch(activity, "PNG", 1);
        // The Search button's message starts the search, with the spinner; Home comes before its result.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Runs main-looper tasks one at a time, at most 100, until the spinner shows. The search
        // has then begun but has not delivered its result.
        for (int i = 0; i < 100 && !refresh.isRefreshing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(refresh.isRefreshing());
        // Leaving and coming back mid-search must run it again; the same two matches and toast
        // come back.
        controller.pause().stop().restart().resume();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Search", "[2 files]", "cat.png", "dog.png"), TestHost.screen(activity));
        assertEquals("Found 2 files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backToSearchResultsShowsTheKeptResultsWithoutSearchingAgain() throws Exception {
        FileListActivity activity = TestHost.start();
        TestHost.menu(activity, R.id.menu_search);
        // Search "sub" at type 0 finds the folder, which is opened next.
        search(activity, "sub", 0);
        BrowseNavigationTest.open(activity, "sub");
        // A new matching file is added while inside the folder. Back must show the kept single
        // result, with no new search and so no new toast.
        TestHost.write(storage.file("Pictures/sub/sub.txt"), "new");
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Search", "[1 folder]", "sub"), TestHost.screen(activity));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void searchKeyNotFoundAndTooMany() throws Exception {
        // Creates m0 to m1000, 1001 files, one more than the search's match limit.
        for (int i = 0; i <= 1000; i++) {
            storage.file("Music/m" + i + ".mp3").createNewFile();
        }
        FileListActivity activity = TestHost.start();
        // The hardware search key opens the same search dialog as the menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        search(activity, "dog", 2);
        assertEquals(Arrays.asList("Search"), TestHost.screen(activity));
        assertEquals("No matching files were found.", ShadowToast.getTextOfLatestToast());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        search(activity, "m", 2);
        // The search stops at 1000 matches with a toast, even though 1001 files match.
        assertEquals("[1000 files]", TestHost.screen(activity).get(1));
        assertEquals("The search stopped: too many matches.", ShadowToast.getTextOfLatestToast());
    }

    private static void sort(FileListActivity activity, int button, String... files) {
        activity.findViewById(button).performClick();
        TestHost.run(100);
        // Positions 5 to 7 follow the title, the folder header, Music, Pictures and the file
        // header.
        assertEquals(Arrays.asList(files), TestHost.screen(activity).subList(5, 8));
    }

    /** Searches as submitSearch does and lets the search run. */
    private static void search(FileListActivity activity, String keyword, int type) {
        submitSearch(activity, keyword, type);
        TestHost.waitForList(activity);
    }

    /** Fills in the search dialog (type: position in the spinner) and presses Search; the search has not run yet. */
    private static void submitSearch(FileListActivity activity, String keyword, int type) {
        AlertDialog dialog = TestHost.dialog(activity, "SearchDialogFragment");
        ((EditText) dialog.findViewById(R.id.keyword_text)).setText(keyword);
        ((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(type);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
