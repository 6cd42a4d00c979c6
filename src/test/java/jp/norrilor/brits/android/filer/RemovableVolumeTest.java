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

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.stubs.VolumeDocumentsProvider;

/** Job 26: a removable volume through the storage access framework (stand-in provider in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class RemovableVolumeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File sd;

    @Before
    public void setUp() throws Exception {
        TestHost.installStorage(temp.newFolder("storage"));
        sd = temp.newFolder("sd");
        new File(sd, "DCIM").mkdir();
        TestHost.write(new File(sd, "notes.txt"), "hello");
        TestHost.installRemovableStorage("1234-5678", sd);
        TestHost.registerDocumentsProvider();
        ShadowStatFs.registerStats(sd, 1000, 500, 500);
    }

    /** Taps the drawer's row with that text. */
    private static void tapDrawer(Activity activity, String text) {
        RecyclerView list = (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.bookmark_fragment).getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.text);
            if (view != null && text.contentEquals(view.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    @Test
    public void removableVolumeIsGrantedThenBrowsedAndChanged() throws Exception {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertTrue(TestHost.waitForList(activity));

        // The drawer's SD card asks for the volume's tree; the picker grants its root.
        tapDrawer(activity, "SD card (1234-5678)");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(VolumeDocumentsProvider.AUTHORITY, "1234-5678:");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("sd", "[1 folder]", "DCIM", "[1 file]", "notes.txt"), TestHost.screen(activity));
        // The storage panel shows the card's usage.
        assertTrue(TestHost.runUntil(() -> "50".contentEquals(
            ((TextView) activity.findViewById(R.id.text_storage_used_percent)).getText())));

        // Open: the viewer gets the document's URI, which reads the file.
        TestHost.row(activity, "notes.txt").performClick();
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Create a folder, rename the file, delete the first folder.
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        TestHost.run(100);
        TestHost.answer(activity, "NewFolderTaskFragmentNameDialogFragment", "Music");
        TestHost.act(activity, "notes.txt", R.id.menu_rename);
        TestHost.answer(activity, "RenameTaskFragmentRenameDialogFragment", "memo");
        TestHost.act(activity, "DCIM", R.id.menu_delete);
        TestHost.answer(activity, "delete_confirm", null);
        // The list reloads once the service reports the delete done.
        List<String> changed = Arrays.asList("sd", "[1 folder]", "Music", "[1 file]", "memo.txt");
        TestHost.runUntil(() -> changed.equals(TestHost.screen(activity)));
        assertEquals(changed, TestHost.screen(activity));
        assertTrue(new File(sd, "Music").isDirectory());
        assertTrue(new File(sd, "memo.txt").isFile());
        assertFalse(new File(sd, "DCIM").exists());

        // Going back to the internal storage and to the card again reuses the grant: no picker.
        tapDrawer(activity, "Internal storage");
        TestHost.waitForList(activity);
        tapDrawer(activity, "SD card (1234-5678)");
        TestHost.waitForList(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("memo.txt", TestHost.screen(activity).get(4));
    }

    @Test
    public void aGrantOnlyOnASubfolderStillAsksAndARefusalIsToldAndKeepsTheFolder() {
        Uri sub = DocumentsContract.buildTreeDocumentUri(VolumeDocumentsProvider.AUTHORITY, "1234-5678:DCIM");
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(sub,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        TestHost.waitForList(activity);

        tapDrawer(activity, "SD card (1234-5678)");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        TestHost.run(100);
        assertEquals(activity.getString(R.string.msg_fail_access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("Internal storage", TestHost.screen(activity).get(0));
    }
}
