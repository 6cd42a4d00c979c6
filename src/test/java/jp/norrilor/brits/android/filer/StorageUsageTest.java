/*
 * Checks the storage usage panel of the file list by giving Robolectric's StatFs block counts for
 * the storage root. The test then reads the used, available and percentage texts and the arc the
 * graph draws. The counts are set three times and checked after the first load, after the refresh
 * button and after a delete. Each check first waits for the percentage text, because the new
 * values appear only after the main thread has run.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import jp.norrilor.brits.android.filer.free.R;

/** The storage usage panel for the volume of the current folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageUsageTest {

    /**
     * The one file, notes.txt of 1 byte, is there to be deleted.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage("notes.txt");

    /** Used, available, percentage and the used arc's sweep, as the panel shows them. */
    private static List<String> panel(Activity activity) {
        Canvas canvas = new Canvas();
        // Drawing into a bare Canvas lets Robolectric record the arcs, and index 1 is the second
        // arc drawn.
        activity.findViewById(R.id.graph).draw(canvas);
        return Arrays.asList(text(activity, R.id.text_storage_used), text(activity, R.id.text_storage_available),
            text(activity, R.id.text_storage_used_percent), String.valueOf(shadowOf(canvas).getDrawnArc(1).sweepAngle));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This returns false if the text has not matched within the 10 s that runUntil allows.
     */
    private static boolean shows(Activity activity, String percent) {
        return TestHost.runUntil(() -> percent.equals(text(activity, R.id.text_storage_used_percent)));
    }

    @Test
    public void showsUsedAndAvailableAndReadsThemAgainOnRefreshAndAfterAnOperation() {
        // 1000 blocks of 4 KB, 250 of them available
        ShadowStatFs.registerStats(storage.root(), 1000, 250, 250);
        FileListActivity activity = TestHost.start();
        assertTrue(shows(activity, "75"));
        // With 4096-byte blocks, used is 750 × 4096 = 3,072,000 bytes, shown as 2.93 MB. Available
        // is 1,024,000 bytes, shown as 1000.00 KB. 75% of 360° gives the sweep of 270.0.
        assertEquals(Arrays.asList("2.93 MB", "1000.00 KB", "75", "270.0"), panel(activity));

        ShadowStatFs.registerStats(storage.root(), 1000, 100, 100);
        activity.findViewById(R.id.refresh_button).performClick();
        assertTrue(shows(activity, "90"));
        // 900 used blocks give 3,686,400 bytes, or 3.52 MB, and 400 available blocks give 409,600
        // bytes, or 400.00 KB. 90% of 360° is 324.0.
        assertEquals(Arrays.asList("3.52 MB", "400.00 KB", "90", "324.0"), panel(activity));

        // Deleting a file finishes an operation, which reads the usage again.
        ShadowStatFs.registerStats(storage.root(), 1000, 600, 600);
        TestHost.select(activity, "notes.txt");
        TestHost.act(activity, R.id.menu_delete);
        // A null name leaves the confirm dialog's fields untouched.
        TestHost.answer(activity, "delete_confirm", null);
        assertTrue(shows(activity, "40"));
        // 600 available blocks are 2,457,600 bytes, or 2.34 MB, which leaves 40% used.
        assertEquals("2.34 MB", text(activity, R.id.text_storage_available));
    }
}
