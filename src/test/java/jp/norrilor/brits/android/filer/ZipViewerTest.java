/*
 * Tests the zip viewer on archives written with java.util.zip, with entry names in a chosen
 * charset, which are opened from the file list or directly, browsed and extracted. Rows are
 * checked with TestHost.screen after waiting for the load on the worker thread. Extract All with
 * the suggested name writes into a folder next to the archive, named after it without .zip. The
 * viewer then finishes with RESULT_OK.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;

/** The zip viewer, opened from the file list on an archive. */
@RunWith(RobolectricTestRunner.class)
public class ZipViewerTest {

    /**
     * The rule starts with no files, and each test writes its own archives.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage();

    @Before
    public void setUp() throws Exception {
        // No "sub/" entry is written, so the sub folder seen later comes only from the path
        // sub/deep/x.txt.
        zip(storage.file("Download/docs.zip"), "UTF-8", "readme.txt", "img/", "img/cat.png", "sub/deep/x.txt");
    }

    @Test
    public void browsesTheArchiveAndExtractsItAllForTheFileListToOpen() {
        FileListActivity list = TestHost.start();
        TestHost.row(list, "Download").performClick();
        TestHost.runUntil(() -> TestHost.row(list, "docs.zip") != null);
        TestHost.row(list, "docs.zip").performClick();
        // The tap starts the viewer for a result, and this intent is used below both to build the
        // viewer from a copy and to hand back its result.
        Intent view = shadowOf(list).getNextStartedActivityForResult().intent;

        ZipFileListActivity zip = Robolectric.buildActivity(ZipFileListActivity.class, new Intent(view)).setup().get();
        // Folders are listed before files, each group under a header with its count.
        assertScreen(Arrays.asList("docs.zip", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), zip);
        TestHost.row(zip, "img").performClick();
        assertScreen(Arrays.asList("img", "[1 file]", "cat.png"), zip);
        // Back inside the archive returns to the parent folder rather than closing the viewer.
        zip.onBackPressed();
        assertScreen(Arrays.asList("docs.zip", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), zip);

        TestHost.menu(zip, R.id.menu_extract_all);
        // A null name keeps the suggested name, which the checks below show to be docs.
        TestHost.enter(zip, "ExtractFragmentNameDialogFragment", null);
        assertTrue(TestHost.runUntil(zip::isFinishing));
        File docs = storage.file("Download/docs");
        assertTrue(new File(docs, "img/cat.png").isFile());
        assertTrue(new File(docs, "sub/deep/x.txt").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(zip).getResultCode());

        // Handing the viewer's result to the list makes it open the extracted folder, titled docs.
        shadowOf(list).receiveResult(view, Activity.RESULT_OK, shadowOf(zip).getResultIntent());
        assertScreen(Arrays.asList("docs", "[2 folders]", "img", "sub", "[1 file]", "readme.txt"), list);
    }

    @Test
    public void readsNamesInTheChosenEncodingGoesUpAndExtractsOverAnExistingFolder() throws IOException {
        // With Shift_JIS names, the first load is expected to fail, showing only the title and the
        // can_not_access toast.
        File sjis = zip(storage.file("sjis.zip"), "Shift_JIS", "日本/", "日本/語.txt");
        ZipFileListActivity zip = TestHost.view(ZipFileListActivity.class, sjis, "application/zip", 0);
        // The toast marks that the failed load has finished.
        TestHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Arrays.asList("sjis.zip"), TestHost.screen(zip));
        assertEquals(zip.getString(R.string.can_not_access), ShadowToast.getTextOfLatestToast());

        TestHost.menu(zip, R.id.menu_encoding);
        // This picks the fifth item of the encoding dialog, after which the names read correctly.
        shadowOf(TestHost.dialog(zip, "encoding")).clickOnItem(4);
        assertScreen(Arrays.asList("sjis.zip", "[1 folder]", "日本"), zip);

        TestHost.row(zip, "日本").performClick();
        assertScreen(Arrays.asList("日本", "[1 file]", "語.txt"), zip);
        // fab_up goes to the parent folder, as back does.
        zip.findViewById(R.id.fab_up).performClick();
        assertScreen(Arrays.asList("sjis.zip", "[1 folder]", "日本"), zip);

        // The target folder already exists, so extraction asks for confirmation before writing
        // into it.
        storage.file("sjis").mkdir();
        TestHost.menu(zip, R.id.menu_extract_all);
        TestHost.enter(zip, "ExtractFragmentNameDialogFragment", null);
        TestHost.dialog(zip, "CONFIRM_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.runUntil(zip::isFinishing));
        assertTrue(storage.file("sjis/日本/語.txt").isFile());
    }

    /** Lets the list load (on its worker thread) until it shows these lines, and checks that it does. */
    private static void assertScreen(List<String> expected, Activity activity) {
        // The wait's result is ignored, and the assertion that follows shows the difference when
        // the screen never matches.
        TestHost.runUntil(() -> expected.equals(TestHost.screen(activity)));
        assertEquals(expected, TestHost.screen(activity));
    }

    /** Writes a zip of the given entries (names ending in "/" are folders) with names in that charset. */
    private static File zip(File file, String charset, String... names) throws IOException {
        file.getParentFile().mkdirs();
        // The charset governs how entry names are encoded.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), Charset.forName(charset))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    // A file's content is the bytes of its own name, so no file entry is empty.
                    out.write(name.getBytes(Charset.forName(charset)));
                }
                out.closeEntry();
            }
        }
        return file;
    }
}
