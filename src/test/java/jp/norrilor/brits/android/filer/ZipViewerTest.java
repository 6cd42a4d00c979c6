package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;

/** Job 23: the zip viewer, opened from the file list on an archive. */
@RunWith(RobolectricTestRunner.class)
public class ZipViewerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("storage");
        zip(new File(root, "Download/docs.zip"), "UTF-8", "readme.txt", "img/", "img/cat.png", "sub/deep/x.txt");
        TestHost.installStorage(root);
    }

    @Test
    public void browsesTheArchiveAndExtractsItAllForTheFileListToOpen() {
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        TestHost.runUntil(() -> TestHost.row(list, "Download") != null);
        TestHost.row(list, "Download").performClick();
        TestHost.runUntil(() -> TestHost.row(list, "docs.zip") != null);
        TestHost.row(list, "docs.zip").performClick();
        Intent view = shadowOf(list).getNextStartedActivityForResult().intent;

        ZipFileListActivity zip = Robolectric.buildActivity(ZipFileListActivity.class, new Intent(view)).setup().get();
        assertScreen(Arrays.asList("docs.zip", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), zip);
        TestHost.row(zip, "img").performClick();
        assertScreen(Arrays.asList("img", "[1 file]", "cat.png"), zip);
        zip.onBackPressed();
        assertScreen(Arrays.asList("docs.zip", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), zip);

        assertTrue(menu(zip, R.id.menu_extract_all));
        click(zip, "ExtractFragmentNameDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(zip::isFinishing));
        File docs = new File(root, "Download/docs");
        assertTrue(new File(docs, "img/cat.png").isFile());
        assertTrue(new File(docs, "sub/deep/x.txt").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(zip).getResultCode());

        shadowOf(list).receiveResult(view, Activity.RESULT_OK, shadowOf(zip).getResultIntent());
        assertScreen(Arrays.asList("docs", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), list);
    }

    @Test
    public void readsNamesInTheChosenEncodingGoesUpAndExtractsOverAnExistingFolder() throws IOException {
        File sjis = zip(new File(root, "sjis.zip"), "Shift_JIS", "日本/", "日本/語.txt");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sjis), "application/zip");
        ZipFileListActivity zip = Robolectric.buildActivity(ZipFileListActivity.class, intent).setup().get();
        TestHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Arrays.asList("sjis.zip"), TestHost.screen(zip));
        assertEquals(zip.getString(R.string.can_not_access), ShadowToast.getTextOfLatestToast());

        menu(zip, R.id.menu_encoding);
        DialogFragment encodings = (DialogFragment) zip.getFragmentManager().findFragmentByTag("encoding");
        shadowOf((AlertDialog) encodings.getDialog()).clickOnItem(4);
        assertScreen(Arrays.asList("sjis.zip", "[1 folder]", "日本"), zip);

        TestHost.row(zip, "日本").performClick();
        assertScreen(Arrays.asList("日本", "[1 file]", "語.txt"), zip);
        zip.findViewById(R.id.fab_up).performClick();
        assertScreen(Arrays.asList("sjis.zip", "[1 folder]", "日本"), zip);

        new File(root, "sjis").mkdir();
        assertTrue(menu(zip, R.id.menu_extract_all));
        click(zip, "ExtractFragmentNameDialogFragment", DialogInterface.BUTTON_POSITIVE);
        click(zip, "CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(zip::isFinishing));
        assertTrue(new File(root, "sjis/日本/語.txt").isFile());
    }

    private static void click(Activity activity, String dialogTag, int button) {
        TestHost.run(100);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    /** Lets the list load (on its worker thread) until it shows these lines, and checks that it does. */
    private static void assertScreen(List<String> expected, Activity activity) {
        TestHost.runUntil(() -> expected.equals(TestHost.screen(activity)));
        assertEquals(expected, TestHost.screen(activity));
    }

    /** Taps the item in the activity's options menu if it is shown; returns whether it was. */
    private static boolean menu(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        TestHost.run(100);
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        if (item.isVisible()) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            TestHost.run(100);
        }
        return item.isVisible();
    }

    /** Writes a zip of the given entries (names ending in "/" are folders) with names in that charset. */
    private static File zip(File file, String charset, String... names) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), Charset.forName(charset))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(Charset.forName(charset)));
                }
                out.closeEntry();
            }
        }
        return file;
    }
}
