/*
 * Exercises navigation of the list screen through several moves within one activity. It covers the
 * start folder taken from the home_path preference, the up button, the hierarchy panel, pull to
 * refresh, Back through the visit history, and the show_hidden setting. Preferences are committed
 * before TestHost.start so the activity reads them at launch. The static helpers open, settle and
 * prefs are shared with other tests: open taps a row and waits for the new listing, and settle
 * draws frames so animations advance. pullDown drives a refresh gesture with raw touch events.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.norrilor.brits.android.filer.free.R;

/** Browsing: start folder, up button, Back, pull to refresh, the hierarchy panel, hidden files. */
@RunWith(RobolectricTestRunner.class)
public class BrowseNavigationTest {

    /**
     * The rule seeds d27 with a subfolder, plus a hidden folder and a file; setUp adds the other
     * numbered folders.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage("d27/inner/", ".hidden/", "notes.txt");

    @Before
    public void setUp() {
        // Creates d00 to d29. d27 already exists from the rule, so its mkdir just returns false,
        // and the root ends up with 30 visible folders.
        for (int i = 0; i < 30; i++) {
            storage.file(String.format("d%02d", i)).mkdir();
        }
    }

    @Test
    public void startsAtHomeGoesUpOpensThroughThePanelRefreshesAndGoesBack() throws Exception {
        // commit writes synchronously, so the activity started next already sees this home folder.
        prefs().putString("home_path", storage.file("d27").getPath()).commit();
        FileListActivity activity = TestHost.start();
        assertEquals(Arrays.asList("d27", "[1 folder]", "inner"), TestHost.screen(activity));

        // Up: the parent, scrolled to the folder just left (30 folders do not fit the screen).
        activity.findViewById(R.id.fab_up).performClick();
        TestHost.waitForList(activity);
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
        assertNotNull(TestHost.row(activity, "d27"));

        open(activity, "d28");
        // The title slides the hierarchy panel in; its entry opens that folder and closes it.
        activity.findViewById(R.id.title_container).performClick();
        // Half a second of looper time lets the panel slide in before its cover is checked.
        TestHost.run(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_cover).getVisibility());
        panelRow(activity, "Internal storage").performClick();
        TestHost.waitForList(activity);
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
        // Choosing a panel entry also dismisses the panel, so the cover is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.container_cover).getVisibility());

        // Pull to refresh shows a file made meanwhile.
        open(activity, "d05");
        // Written straight to disk, outside the app, so only a reload can list it.
        TestHost.write(storage.file("d05/new.txt"), "new");
        pullDown(activity);
        assertEquals(Arrays.asList("d05", "[1 file]", "new.txt"), TestHost.screen(activity));

        // Back walks the history: storage root, d28, storage root, home.
        for (String title : new String[] {"Internal storage", "d28", "Internal storage", "d27"}) {
            // The visits so far were home d27, the root by Up, d28, the root by the panel, and
            // d05, so each Back steps one entry back through that list.
            activity.onBackPressed();
            TestHost.waitForList(activity);
            assertEquals(title, TestHost.screen(activity).get(0));
        }
        // After four Backs the screen is at home, the first entry, and the activity is still open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeFallsBackBackSkipsVanishedFoldersHiddenFollowsTheSetting() throws Exception {
        // A home that is no accessible folder gives the internal storage root.
        prefs().putString("home_path", storage.file("notes.txt").getPath()).commit();
        FileListActivity activity = TestHost.start();
        assertEquals(Arrays.asList("Internal storage", "[30 folders]"), TestHost.screen(activity).subList(0, 2));
        // Hidden entries are left out while show_hidden is off.
        assertNull(TestHost.row(activity, ".hidden"));

        // The history after these steps is root, d01, root by Up, d02; d01 is then deleted behind
        // the app's back.
        open(activity, "d01");
        activity.findViewById(R.id.fab_up).performClick();
        TestHost.waitForList(activity);
        open(activity, "d02");
        assertTrue(storage.file("d01").delete());
        activity.onBackPressed();
        TestHost.waitForList(activity);
        activity.onBackPressed();
        TestHost.waitForList(activity);
        // d01 is gone, so Back passed over it to the folder before it.
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
        assertFalse(activity.isFinishing());

        // Turning on hidden files (the settings screen reports the change) lists them.
        prefs().putBoolean("show_hidden", true).commit();
        // The test calls onSettingsChanged as the settings screen would, since committing the
        // preference alone does not relist.
        activity.onSettingsChanged();
        TestHost.waitForList(activity);
        // .hidden sorts before d00, but the list may be scrolled away from the top, so it is
        // scrolled to the first row and laid out before the screen is read.
        TestHost.list(activity).scrollToPosition(0);
        TestHost.run(100);
        assertEquals(Arrays.asList("Internal storage", "[30 folders]", ".hidden"), TestHost.screen(activity).subList(0, 3));
    }

    /**
     * Returns an editor on the app's default preferences; callers must commit it themselves.
     */
    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Taps the folder's row (once the list shows it) and lets it load. */
    static void open(Activity activity, String name) {
        // Rows exist only once laid out, so the lookup is polled, with the folder name as the
        // failure message.
        assertTrue(name, TestHost.runUntil(() -> TestHost.row(activity, name) != null));
        TestHost.row(activity, name).performClick();
        TestHost.waitForList(activity);
        // The first screen line is the title, which names the folder just opened.
        assertEquals(name, TestHost.screen(activity).get(0));
    }

    /**
     * Draws the window frame by frame for a while, as the display would, so drawer slides and view
     * animations run (each frame with its drawing time, as the view root sets it).
     */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap only receives the drawing and is never read.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // 40 frames 20 ms apart cover about 800 ms of looper time.
        for (int i = 0; i < 40; i++) {
            // Each frame gets the current uptime, so time-based animations see the clock move from
            // one frame to the next.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
            decor.draw(new Canvas(bitmap));
            TestHost.run(20);
        }
    }

    private static void pullDown(Activity activity) {
        View refresh = activity.findViewById(R.id.refresh);
        long time = SystemClock.uptimeMillis();
        // Down at y = 10, then 30 moves 30 px apart up to y = 900, then up at 900. All events
        // share one timestamp.
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 900, 0));
        // The release starts the refresh indicator and the reload; settle runs those frames before
        // the new listing is awaited.
        settle(activity);
        TestHost.waitForList(activity);
    }

    private static View panelRow(Activity activity, String text) {
        RecyclerView panel = activity.findViewById(R.id.file_hierarchy).findViewById(R.id.list);
        // Only laid-out children are scanned, so an entry scrolled out of the panel is not found
        // and null is returned.
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (text.contentEquals(((TextView) panel.getChildAt(i).findViewById(R.id.text)).getText())) {
                return panel.getChildAt(i);
            }
        }
        return null;
    }
}
