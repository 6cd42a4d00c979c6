package jp.norrilor.brits.android.filer.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.BookmarkActivity;
import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.SettingActivity;
import jp.norrilor.brits.android.filer.TestHost;
import jp.norrilor.brits.android.filer.free.R;

/** New folder, add bookmark, and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class FolderBookmarkTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("Music/Live/", "notes.txt");

    /** The drawer's rows: item names, "--" for the divider. */
    static List<String> drawer(Activity activity) {
        RecyclerView list = TestHost.drawerList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            rows.add(text == null ? "--" : text.getText().toString());
        }
        return rows;
    }

    @Test
    public void newFolderIsCreatedAndListedAClashKeepsTheDialogAndAnEmptyNameIsRefused() {
        FileListActivity activity = TestHost.start();
        String tag = "NewFolderTaskFragmentNameDialogFragment";

        TestHost.menu(activity, R.id.menu_new);
        TestHost.answer(activity, tag, "Docs");
        assertNull(TestHost.dialog(activity, tag));
        assertTrue(storage.file("Docs").isDirectory());
        assertEquals(Arrays.asList("Internal storage", "[2 folders]", "Docs", "Music", "[1 file]", "notes.txt"),
            TestHost.screen(activity));

        TestHost.menu(activity, R.id.menu_new);
        EditText text = TestHost.enter(activity, tag, "Music");
        assertNotNull(TestHost.dialog(activity, tag));
        assertEquals(activity.getString(R.string.file_already_exists), String.valueOf(text.getError()));

        TestHost.enter(activity, tag, "  ");
        assertNotNull(TestHost.dialog(activity, tag));
        assertEquals(3, storage.root().list().length);
    }

    @Test
    public void bookmarkOfAFolderSurvivesARestartAndTheDrawerOpensIt() {
        FileListActivity activity = TestHost.start();
        TestHost.row(activity, "Music").performClick();
        TestHost.waitForList(activity);
        TestHost.row(activity, "Live").performClick();
        TestHost.waitForList(activity);

        TestHost.menu(activity, R.id.menu_add_bookmark);
        String tag = "BookmarkTaskFragmentNameDialogFragment";
        assertEquals("Live", ((EditText) TestHost.dialog(activity, tag).findViewById(R.id.name_text)).getText().toString());
        TestHost.enter(activity, tag, "Concerts");
        assertNull(TestHost.dialog(activity, tag));
        assertEquals(activity.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Concerts", drawer(activity).get(1));
        activity.finish();

        // a new start of the app finds it in the drawer after the volumes; a tap opens the folder
        FileListActivity again = TestHost.start();
        assertEquals(Arrays.asList("Internal storage", "Concerts", "--", "Manage bookmarks", "Settings"), drawer(again));
        TestHost.tapDrawer(again, "Concerts");
        assertEquals(Arrays.asList("Live"), TestHost.screen(again));
    }

    @Test
    public void drawerOpensTheStorageRootTheBookmarkManagerAndTheSettings() {
        FileListActivity activity = TestHost.start();
        TestHost.row(activity, "Music").performClick();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "--", "Manage bookmarks", "Settings"), drawer(activity));

        TestHost.tapDrawer(activity, "Internal storage");
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
        assertEquals(5, TestHost.screen(activity).size());

        TestHost.tapDrawer(activity, "Manage bookmarks");
        assertEquals(BookmarkActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestHost.tapDrawer(activity, "Settings");
        assertEquals(SettingActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
