package jp.norrilor.brits.android.filer.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.BookmarkActivity;
import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.SettingActivity;
import jp.norrilor.brits.android.filer.TestHost;
import jp.norrilor.brits.android.filer.free.R;

/** Jobs 5 and 6 and the drawer: new folder, add bookmark, and the drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class FolderBookmarkTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("storage");
        new File(root, "Music/Live").mkdirs();
        TestHost.write(new File(root, "notes.txt"), "hello");
        TestHost.installStorage(root);
    }

    private static FileListActivity start() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertTrue(TestHost.waitForList(activity));
        return activity;
    }

    /** Chooses an options menu item as a user does; it must be shown. */
    static void menu(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        TestHost.run(10);
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        TestHost.run(10);
    }

    /** The name dialog with that tag, or null when it is closed. */
    static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    /** Types the name into the open name dialog and presses its positive button. */
    static EditText enter(Activity activity, String tag, String name) {
        AlertDialog d = dialog(activity, tag);
        EditText text = d.findViewById(R.id.name_text);
        text.setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(10);
        return text;
    }

    /** The drawer's rows: item names, "--" for the divider. */
    static List<String> drawer(Activity activity) {
        RecyclerView list = drawerList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            rows.add(text == null ? "--" : text.getText().toString());
        }
        return rows;
    }

    public static RecyclerView drawerList(Activity activity) {
        return (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.bookmark_fragment).getView();
    }

    public static void tapDrawer(Activity activity, int position) {
        drawerList(activity).getChildAt(position).performClick();
        TestHost.waitForList(activity);
    }

    @Test
    public void newFolderIsCreatedAndListedAClashKeepsTheDialogAndAnEmptyNameIsRefused() {
        FileListActivity activity = start();
        String tag = "NewFolderTaskFragmentNameDialogFragment";

        menu(activity, R.id.menu_new);
        enter(activity, tag, "Docs");
        TestHost.waitForList(activity);
        assertNull(dialog(activity, tag));
        assertTrue(new File(root, "Docs").isDirectory());
        assertEquals(Arrays.asList("Internal storage", "[2 folders]", "Docs", "Music", "[1 file]", "notes.txt"),
            TestHost.screen(activity));

        menu(activity, R.id.menu_new);
        EditText text = enter(activity, tag, "Music");
        assertNotNull(dialog(activity, tag));
        assertEquals(activity.getString(R.string.file_already_exists), String.valueOf(text.getError()));

        enter(activity, tag, "  ");
        assertNotNull(dialog(activity, tag));
        assertEquals(3, root.list().length);
    }

    @Test
    public void bookmarkOfAFolderSurvivesARestartAndTheDrawerOpensIt() {
        FileListActivity activity = start();
        TestHost.row(activity, "Music").performClick();
        TestHost.waitForList(activity);
        TestHost.row(activity, "Live").performClick();
        TestHost.waitForList(activity);

        menu(activity, R.id.menu_add_bookmark);
        String tag = "BookmarkTaskFragmentNameDialogFragment";
        assertEquals("Live", ((EditText) dialog(activity, tag).findViewById(R.id.name_text)).getText().toString());
        enter(activity, tag, "Concerts");
        assertNull(dialog(activity, tag));
        assertEquals(activity.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Concerts", drawer(activity).get(1));
        activity.finish();

        // a new start of the app finds it in the drawer after the volumes; a tap opens the folder
        FileListActivity again = start();
        assertEquals(Arrays.asList("Internal storage", "Concerts", "--", "Manage bookmarks", "Settings"), drawer(again));
        tapDrawer(again, 1);
        assertEquals(Arrays.asList("Live"), TestHost.screen(again));
    }

    @Test
    public void drawerOpensTheStorageRootTheBookmarkManagerAndTheSettings() {
        FileListActivity activity = start();
        TestHost.row(activity, "Music").performClick();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "--", "Manage bookmarks", "Settings"), drawer(activity));

        tapDrawer(activity, 0);
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
        assertEquals(5, TestHost.screen(activity).size());

        tapDrawer(activity, 2);
        assertEquals(BookmarkActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapDrawer(activity, 3);
        assertEquals(SettingActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
