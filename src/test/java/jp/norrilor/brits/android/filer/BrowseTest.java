/*
 * The smallest browsing check: the storage root lists its folders under a count header and then
 * its files under another. Tapping a folder row lists that folder.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing the internal storage with FileListActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("Music/", "Pictures/cat.png", "notes.txt");

    @Test
    public void listsFoldersThenFilesAndOpensAFolder() {
        FileListActivity activity = TestHost.start();
        // Screen lines give the title first, then each group's bracketed count before its rows.
        // Music is listed as a folder even though it is empty.
        assertEquals(Arrays.asList("Internal storage", "[2 folders]", "Music", "Pictures", "[1 file]", "notes.txt"),
            TestHost.screen(activity));

        TestHost.row(activity, "Pictures").performClick();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Pictures", "[1 file]", "cat.png"), TestHost.screen(activity));
    }
}
