/*
 * Tests browsing a removable volume through the storage access framework. setUp builds a folder
 * "sd" with DCIM and notes.txt, registers it as removable storage with id 1234-5678, and registers
 * the documents provider. It also gives the folder fixed StatFs numbers. The list must ask for the
 * volume's tree with ACTION_OPEN_DOCUMENT_TREE, take the root grant from the result and then work
 * through document URIs. The second test checks that a grant on a subfolder alone is not enough.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.stubs.VolumeDocumentsProvider;

/** A removable volume through the storage access framework (stand-in provider in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class RemovableVolumeTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage();

    private File sd;

    @Before
    public void setUp() throws Exception {
        // The volume's files live in this folder, so the tests check changes made through the
        // provider on disk.
        sd = storage.newFolder("sd");
        new File(sd, "DCIM").mkdir();
        TestHost.write(new File(sd, "notes.txt"), "hello");
        TestHost.installRemovableStorage("1234-5678", sd);
        TestHost.registerDocumentsProvider();
        // The counts are total, free and available blocks. 500 available of 1000 gives the 50
        // percent used that the storage panel must show.
        ShadowStatFs.registerStats(sd, 1000, 500, 500);
    }

    @Test
    public void removableVolumeIsGrantedThenBrowsedAndChanged() throws Exception {
        FileListActivity activity = TestHost.start();

        // The drawer's SD card asks for the volume's tree; the picker grants its root.
        TestHost.tapDrawer(activity, "SD card (1234-5678)");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Tree document id "1234-5678:" is the volume's root, the grant the list needs.
        Uri tree = DocumentsContract.buildTreeDocumentUri(VolumeDocumentsProvider.AUTHORITY, "1234-5678:");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("sd", "[1 folder]", "DCIM", "[1 file]", "notes.txt"), TestHost.screen(activity));
        // The storage panel shows the card's usage.
        assertTrue(TestHost.runUntil(() -> "50".contentEquals(
            ((TextView) activity.findViewById(R.id.text_storage_used_percent)).getText())));

        // Open: the viewer gets the document's URI, which reads the file.
        TestHost.row(activity, "notes.txt").performClick();
        // The started intent carries a content URI from the provider; reading it returns the
        // file's text, which shows the URI reaches the real file.
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Create a folder, rename the file, delete the first folder.
        TestHost.menu(activity, R.id.menu_new);
        TestHost.answer(activity, "NewFolderTaskFragmentNameDialogFragment", "Music");
        TestHost.select(activity, "notes.txt");
        TestHost.act(activity, R.id.menu_rename);
        // The new name is given without an extension, and the file becomes memo.txt.
        TestHost.answer(activity, "RenameTaskFragmentRenameDialogFragment", "memo");
        TestHost.select(activity, "DCIM");
        TestHost.act(activity, R.id.menu_delete);
        TestHost.answer(activity, "delete_confirm", null);
        // The list reloads once the service reports the delete done.
        List<String> changed = Arrays.asList("sd", "[1 folder]", "Music", "[1 file]", "memo.txt");
        // The delete runs in the service, so the screen is polled until the reload, then asserted.
        TestHost.runUntil(() -> changed.equals(TestHost.screen(activity)));
        assertEquals(changed, TestHost.screen(activity));
        assertTrue(new File(sd, "Music").isDirectory());
        assertTrue(new File(sd, "memo.txt").isFile());
        assertFalse(new File(sd, "DCIM").exists());

        // Going back to the internal storage and to the card again reuses the grant: no picker.
        TestHost.tapDrawer(activity, "Internal storage");
        TestHost.tapDrawer(activity, "SD card (1234-5678)");
        // The kept grant is reused: no picker, and the list shows the changed card.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("memo.txt", TestHost.screen(activity).get(4));
    }

    @Test
    public void aGrantOnlyOnASubfolderStillAsksAndARefusalIsToldAndKeepsTheFolder() {
        // A persisted grant on DCIM only does not cover the root, so the drawer still starts the
        // picker.
        Uri sub = DocumentsContract.buildTreeDocumentUri(VolumeDocumentsProvider.AUTHORITY, "1234-5678:DCIM");
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(sub,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        FileListActivity activity = TestHost.start();

        TestHost.tapDrawer(activity, "SD card (1234-5678)");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the picker shows the access-denied toast, and the list stays on internal
        // storage.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        TestHost.run(100);
        assertEquals(activity.getString(R.string.msg_fail_access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
    }
}
