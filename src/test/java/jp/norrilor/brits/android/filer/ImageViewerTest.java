package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.pager.ImagePagerAdapter;
import jp.norrilor.brits.android.filer.service.ConfigService;

/** The image viewer, opened on a picture as a tap in the file list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /**
     * Two images sit beside a dot-named image and a text file, so the pager's choice of pages is
     * visible: non-images and, by default, hidden names are left out.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage(
        "Pictures/a.png", "Pictures/b.jpg", "Pictures/.c.png", "Pictures/notes.txt");

    /**
     * The flags go on the viewing intent; passing Intent.FLAG_GRANT_WRITE_URI_PERMISSION or 0
     * decides whether the viewer offers delete, as the two tests check.
     */
    private ImageViewerActivity open(String name, int flags) {
        return TestHost.view(ImageViewerActivity.class, storage.file("Pictures/" + name), "image/*", flags);
    }

    @Test
    public void pagesTogglesBarsSharesShowsInfoAndDeletes() {
        // Opened on the second picture, so the pager must list its siblings and still start at the
        // tapped file, not at index 0.
        ImageViewerActivity activity = open("b.jpg", Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Only a.png and b.jpg qualify: .c.png is hidden while "show_hidden" is off, and notes.txt
        // is not an image.
        assertEquals(Arrays.asList("a.png", "b.jpg"), pages(activity));
        assertEquals("b.jpg", current(activity));

        View bar = activity.findViewById(R.id.menu_bar);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View page = pager.getChildAt(0);
        // Each tap on a page toggles full screen: the first hides the menu bar and sets
        // SYSTEM_UI_FLAG_FULLSCREEN, and the second brings both back.
        tap(page);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        tap(page);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        activity.findViewById(R.id.fab_share).performClick();
        // Share starts a chooser, so the ACTION_SEND intent with the file's URI in EXTRA_STREAM is
        // read out of its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(storage.file("Pictures/b.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.fab_info).performClick();
        assertNotNull(TestHost.dialog(activity, "FileDetailDialogFragment"));

        // Deleting the current page removes the file and drops it from the adapter, leaving a.png,
        // and the viewer stays open.
        delete(activity);
        assertFalse(storage.file("Pictures/b.jpg").exists());
        assertEquals(Arrays.asList("a.png"), pages(activity));
        assertFalse(activity.isFinishing());
        // Deleting the last remaining page finishes the viewer with RESULT_OK and the refresh
        // action, so the list behind it can reload.
        delete(activity);
        assertFalse(storage.file("Pictures/a.png").exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("jp.norrilor.brits.android.filer.ACTION_REFRESH", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void followsTheFolderSortHiddenSettingWriteGrantAndClosesOnAFileNotListed() {
        ImageViewerActivity activity = open("a.png", 0);
        // Without the write grant the delete button's container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_delete_container).getVisibility());
        // The hidden file is not listed while "show_hidden" is off, so opening it closes the
        // viewer at once.
        assertTrue(open(".c.png", 0).isFinishing());

        DirectoryConfig bySizeDown = new DirectoryConfig();
        bySizeDown.setSortKey(30);
        bySizeDown.setSortOrder(-1);
        // The config is saved for the Pictures folder with sort key 30 and order -1; only viewers
        // opened after this step read it.
        ConfigService.getInstance().saveConfig(activity, new DocumentUriResolver(storage.file("Pictures")), bySizeDown);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_hidden", true).commit();
        activity = open(".c.png", 0);
        // With hidden names shown and that folder config, all three images are paged in this
        // order, and the viewer starts on the tapped hidden file.
        assertEquals(Arrays.asList(".c.png", "b.jpg", "a.png"), pages(activity));
        assertEquals(".c.png", current(activity));
    }

    /**
     * Presses delete, confirms in the "delete_confirm" dialog, then calls TestHost.run(100) so the
     * delete's follow-up has run before the caller's checks.
     */
    private static void delete(Activity activity) {
        activity.findViewById(R.id.fab_delete).performClick();
        TestHost.dialog(activity, "delete_confirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
    }

    /** A finger's tap in the middle of the view. */
    static void tap(View view) {
        // A single-finger tap at the view's centre: ACTION_DOWN at `now` and ACTION_UP 50 ms
        // later, both with meta state 0. TestHost.run(500) then runs, so the tap's handling is
        // done before the caller checks the bars.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.run(500);
    }

    /**
     * Reads the display names in adapter order, so assertions compare the pager's whole page list,
     * not only the visible child.
     */
    private static List<String> pages(ImageViewerActivity activity) {
        ImagePagerAdapter adapter = (ImagePagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getDisplayName());
        }
        return names;
    }

    private static String current(ImageViewerActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Looks up the adapter item at the pager's current index, so the assertion names the file
        // on screen rather than a position.
        FileEntry file = ((ImagePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return file.getDisplayName();
    }
}
