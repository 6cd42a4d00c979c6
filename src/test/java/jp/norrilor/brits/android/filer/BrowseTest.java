package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: browsing the internal storage with FileListActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("storage");
        new File(root, "Music").mkdir();
        TestHost.write(new File(root, "Pictures/cat.png"), "png");
        TestHost.write(new File(root, "notes.txt"), "hello");
        TestHost.installStorage(root);
    }

    @Test
    public void listsFoldersThenFilesOpensAFolderAndBackReturns() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertTrue(TestHost.waitForList(activity));
        assertEquals(Arrays.asList("Internal storage", "[2 folders]", "Music", "Pictures", "[1 file]", "notes.txt"),
            TestHost.screen(activity));

        TestHost.row(activity, "Pictures").performClick();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Pictures", "[1 file]", "cat.png"), TestHost.screen(activity));

        activity.onBackPressed();
        TestHost.waitForList(activity);
        assertEquals("Music", TestHost.screen(activity).get(2));
        assertEquals(6, TestHost.screen(activity).size());
    }
}
