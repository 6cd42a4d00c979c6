package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.ui.file.DirectoryFragment;

/** Jobs 8-18: file operations on the selection in FileListActivity. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    private FileOperationService service;
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("storage");
        TestHost.write(new File(root, "a.txt"), "new a");
        TestHost.write(new File(root, "b.txt"), "b");
        TestHost.write(new File(root, "dir/inner.txt"), "inner");
        TestHost.write(new File(root, "Dest/a.txt"), "old a");
        TestHost.installStorage(root);
        service = TestHost.bindOperationService();
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        activity = controller.get();
        assertTrue(TestHost.waitForList(activity));
    }

    @Test
    public void longPressStartsTheModeTheTitleCountsAndSelectAllSelectsEverything() {
        TestHost.row(activity, "a.txt").performLongClick();
        assertEquals("1 selected", mode().getTitle());
        TestHost.row(activity, "b.txt").performClick();
        assertEquals("2 selected", mode().getTitle());
        menu(R.id.menu_select_all);
        assertEquals("4 selected", mode().getTitle());
    }

    @Test
    public void copyThenPasteInAnotherFolderAsksOnAClashAndKeepsTheSources() throws Exception {
        select("a.txt", "dir");
        act(R.id.menu_copy);
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
        open("Dest");
        assertTrue(activity.findViewById(R.id.fab).isClickable());
        activity.findViewById(R.id.fab).performClick();
        TestHost.run(100);
        AlertDialog transfer = dialog("CopyDialogFragment");
        assertEquals(2, transfer.getListView().getAdapter().getCount());
        click(transfer, DialogInterface.BUTTON_POSITIVE);
        click(dialog("copy_confirm"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> new File(root, "Dest/dir/inner.txt").exists()));
        assertTrue(TestHost.runUntil(() -> TestHost.row(activity, "dir") != null));
        assertEquals("new a", read(new File(root, "Dest/a.txt")));
        assertTrue(new File(root, "a.txt").exists() && new File(root, "dir/inner.txt").exists());
    }

    @Test
    public void deleteAfterConfirmRemovesFilesAndFoldersWithTheirContent() {
        select("b.txt", "dir");
        act(R.id.menu_delete);
        click(dialog("delete_confirm"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> !new File(root, "dir").exists() && !new File(root, "b.txt").exists()));
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "[1 folder]", "Dest", "[1 file]", "a.txt"),
            TestHost.screen(activity));
    }

    @Test
    public void renameOffersTheBaseNameAndKeepsOrChangesTheExtension() {
        select("a.txt");
        act(R.id.menu_rename);
        AlertDialog rename = dialog("RenameTaskFragmentRenameDialogFragment");
        assertEquals("a", text(rename, R.id.name_text));
        type(rename, R.id.name_text, "c");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "c.txt").exists());
        TestHost.waitForList(activity);
        select("c.txt");
        act(R.id.menu_rename);
        rename = dialog("RenameTaskFragmentRenameDialogFragment");
        rename.findViewById(R.id.change_extension_check).performClick();
        type(rename, R.id.extension_text, "md");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "c.md").exists() && !new File(root, "c.txt").exists());
        TestHost.waitForList(activity);
        assertTrue(TestHost.screen(activity).contains("c.md"));
    }

    @Test
    public void compressOffersAFreeNameAndZipsTheSelectionWithPaths() throws Exception {
        TestHost.write(new File(root, "dir.zip"), "taken");
        reload();
        select("a.txt", "dir");
        act(R.id.menu_compress);
        AlertDialog name = dialog("CompressTaskFragmentNameDialogFragment");
        type(name, R.id.name_text, "pack");
        click(name, DialogInterface.BUTTON_POSITIVE);
        File zip = new File(root, "pack.zip");
        assertTrue(TestHost.runUntil(() -> zipNames(zip).contains("dir/inner.txt")));
        assertEquals(Arrays.asList("a.txt", "dir/", "dir/inner.txt"), zipNames(zip));
        select("dir");
        act(R.id.menu_compress);
        assertEquals("dir (1)", text(dialog("CompressTaskFragmentNameDialogFragment"), R.id.name_text));
    }

    @Test
    public void extractOffersTheArchiveNameAndFillsANewFolderBesideIt() throws Exception {
        zip(new File(root, "arc.zip"), "x.txt", "sub/y.txt");
        reload();
        select("arc.zip");
        act(R.id.menu_extract);
        AlertDialog name = dialog("ExtractFragmentNameDialogFragment");
        assertEquals("arc", text(name, R.id.name_text));
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> new File(root, "arc/sub/y.txt").exists()));
        assertEquals("x.txt", read(new File(root, "arc/x.txt")));
    }

    @Test
    public void createShortcutPinsAShortcutThatOpensTheFolderInTheApp() {
        select("dir");
        act(R.id.menu_create_shortcut);
        AlertDialog name = dialog("ShortcutTaskFragmentNameDialogFragment");
        assertEquals("dir", text(name, R.id.name_text));
        click(name, DialogInterface.BUTTON_POSITIVE);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("dir", pinned.get(0).getShortLabel());
        Intent intent = pinned.get(0).getIntent();
        FileListActivity opened = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        TestHost.waitForList(opened);
        assertEquals(Arrays.asList("dir", "[1 file]", "inner.txt"), TestHost.screen(opened));
    }

    @Test
    public void shareSendsOneFileWithItsTypeOrSeveralFiles() {
        select("a.txt");
        act(R.id.menu_share);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        TestHost.row(activity, "b.txt").performClick();
        act(R.id.menu_share);
        send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void openWithShowsAChooserForTheFile() {
        select("a.txt");
        act(R.id.menu_open_with);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("a.txt"));
    }

    @Test
    public void openFileLocationOnASearchResultOpensItsFolder() {
        menu(R.id.menu_search);
        AlertDialog search = dialog("SearchDialogFragment");
        type(search, R.id.keyword_text, "inner");
        click(search, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitForList(activity);
        select("inner.txt");
        assertTrue(mode().getMenu().findItem(R.id.menu_open_file_location).isVisible());
        act(R.id.menu_open_file_location);
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("dir", "[1 file]", "inner.txt"), TestHost.screen(activity));
    }

    @Test
    public void propertiesShowTheFolderCountsAndAnImagesSizeAndCamera() throws Exception {
        select("dir");
        act(R.id.menu_property);
        AlertDialog details = dialog("FileDetailDialogFragment");
        assertTrue(TestHost.runUntil(() -> text(details, R.id.contains_text).startsWith("1 file")));
        assertEquals("dir", text(details, R.id.name_text));
        assertEquals("5 bytes", text(details, R.id.size_text));
        details.dismiss();
        File photo = new File(root, "photo.jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EOS");
        exif.saveAttributes();
        reload();
        select("photo.jpg");
        act(R.id.menu_property);
        AlertDialog photoDetails = dialog("FileDetailDialogFragment");
        assertTrue(TestHost.runUntil(() -> !text(photoDetails, R.id.camera_text).isEmpty()));
        assertEquals("64 x 48", text(photoDetails, R.id.dimensions_text));
        assertEquals("Canon EOS", text(photoDetails, R.id.camera_text));
        assertTrue(((CheckBox) photoDetails.findViewById(R.id.read_check)).isChecked());
        assertFalse(text(photoDetails, R.id.modified_text).isEmpty());
    }

    @Test
    public void propertiesFromTheMenuDescribeTheCurrentFolder() {
        open("dir");
        menu(R.id.menu_property);
        AlertDialog details = dialog("FileDetailDialogFragment");
        assertTrue(TestHost.runUntil(() -> text(details, R.id.contains_text).startsWith("1 file")));
        assertEquals("dir", text(details, R.id.name_text));
    }

    @Test
    public void moveRemovesTheSourcesSkipKeepsTheClashAndFailuresShowOneByOne() throws Exception {
        select("b.txt");
        act(R.id.menu_cut);
        paste("Dest");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> new File(root, "Dest/b.txt").exists()));
        assertFalse(new File(root, "b.txt").exists());
        activity.onBackPressed();
        select("a.txt");
        act(R.id.menu_copy);
        paste("Dest");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        click(dialog("copy_confirm"), DialogInterface.BUTTON_NEGATIVE);
        TestHost.run(500);
        assertEquals("old a", read(new File(root, "Dest/a.txt")));

        activity.onBackPressed();
        select("dir");
        act(R.id.menu_copy);
        paste("dir");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = dialog("operation_error");
        assertTrue(TestHost.runUntil(() -> result.isShowing()));
        activity.onBackPressed();
        select("a.txt");
        act(R.id.menu_copy);
        activity.findViewById(R.id.fab).performClick();
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        TestHost.run(500);
        assertEquals(activity.getString(R.string.msg_fail_sub_folder), text(result, R.id.message_text));
        click(result, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_fail_same_file), text(result, R.id.message_text));
        click(result, DialogInterface.BUTTON_POSITIVE);
        assertFalse(result.isShowing());
        assertFalse(new File(root, "dir/dir").exists());
    }

    @Test
    public void renameKeepsTheDialogOpenOnAClashOrAnEmptyName() {
        select("a.txt");
        act(R.id.menu_rename);
        AlertDialog rename = dialog("RenameTaskFragmentRenameDialogFragment");
        type(rename, R.id.name_text, "b");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.file_already_exists),
            ((TextView) rename.findViewById(R.id.name_text)).getError().toString());
        type(rename, R.id.name_text, " ");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rename.isShowing());
        assertTrue(new File(root, "a.txt").exists() && new File(root, "b.txt").exists());
    }

    @Test
    public void compressAndExtractAskBeforeOverwritingAndBadArchivesFail() throws Exception {
        TestHost.write(new File(root, "old.zip"), "old");
        TestHost.write(new File(root, "arc/x.txt"), "old x");
        zip(new File(root, "arc.zip"), StandardCharsets.UTF_8, "x.txt");
        new File(root, "bad").mkdir();
        zip(new File(root, "bad/sjis.zip"), Charset.forName("Shift_JIS"), "\u65e5\u672c.txt");
        byte[] whole = Files.readAllBytes(new File(root, "arc.zip").toPath());
        Files.write(new File(root, "bad/cut.zip").toPath(), Arrays.copyOf(whole, 40));
        reload();
        select("a.txt");
        act(R.id.menu_compress);
        AlertDialog name = dialog("CompressTaskFragmentNameDialogFragment");
        type(name, R.id.name_text, "old");
        click(name, DialogInterface.BUTTON_POSITIVE);
        click(dialog("CONFIRM_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> zipNames(new File(root, "old.zip")).contains("a.txt")));

        extract("arc.zip", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("old x", read(new File(root, "arc/x.txt")));
        extract("arc.zip", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> new File(root, "arc/x.txt").length() == 5));
        assertEquals("x.txt", read(new File(root, "arc/x.txt")));

        open("bad");
        extract("sjis.zip", 0);
        assertEquals(activity.getString(R.string.msg_fail_encoding), text(dialog("operation_error"), R.id.message_text));
        click(dialog("operation_error"), DialogInterface.BUTTON_POSITIVE);
        extract("cut.zip", 0);
        assertEquals(activity.getString(R.string.fail), text(dialog("operation_error"), R.id.message_text));
    }

    @Test
    public void theFooterShowsTheStepAndPercentageAndCancelStopsTheQueue() throws Exception {
        File pipe = startBlockedCopy();
        View footer = activity.findViewById(R.id.footer);
        assertEquals(activity.getString(R.string.copying), text(footer, R.id.action_text));
        activity.onBackPressed();
        select("b.txt");
        act(R.id.menu_delete);
        click(dialog("delete_confirm"), DialogInterface.BUTTON_POSITIVE);
        footer.findViewById(R.id.cancel_button).performClick();
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() > 0));
        new RandomAccessFile(pipe, "rw").close();
        TestHost.sleep(300);
        TestHost.run(500);
        assertTrue(new File(root, "b.txt").exists());
        assertEquals("old a", read(new File(root, "Dest/a.txt")));
    }

    @Test
    public void theServiceStaysInTheForegroundWhileAwayAndTheFooterHidesWhenTheQueueEmpties() throws Exception {
        File pipe = startBlockedCopy();
        controller.pause();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        controller.resume();
        View footer = activity.findViewById(R.id.footer);
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() == 0 && shadowOf(service).isForegroundStopped()));
        new RandomAccessFile(pipe, "rw").close();
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() > 0));
        assertEquals("new a", read(new File(root, "Dest/a.txt")));
    }

    /** Copies a named pipe and a.txt into Dest; the copy waits on the pipe until it gets a writer. */
    private File startBlockedCopy() throws Exception {
        File pipe = new File(root, "0pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        reload();
        select("0pipe", "a.txt");
        act(R.id.menu_copy);
        paste("Dest");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        click(dialog("copy_confirm"), DialogInterface.BUTTON_POSITIVE);
        View footer = activity.findViewById(R.id.footer);
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() == 0 && "50%".equals(text(footer, R.id.progress_text))));
        return pipe;
    }

    private void extract(String archive, int answer) {
        select(archive);
        act(R.id.menu_extract);
        click(dialog("ExtractFragmentNameDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        if (answer != 0) {
            click(dialog("CONFIRM_DIALOG"), answer);
        }
        TestHost.run(500);
    }

    private void paste(String folder) {
        open(folder);
        activity.findViewById(R.id.fab).performClick();
    }

    private ActionMode mode() {
        return ReflectionHelpers.getField(fragment(), "actionMode");
    }

    private DirectoryFragment fragment() {
        return (DirectoryFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Long-presses the first row (once the list shows it) and taps the others. */
    private void select(String first, String... more) {
        assertTrue(first, TestHost.runUntil(() -> TestHost.row(activity, first) != null));
        TestHost.row(activity, first).performLongClick();
        for (String name : more) {
            TestHost.row(activity, name).performClick();
        }
    }

    private void act(int id) {
        mode().getMenu().performIdentifierAction(id, 0);
        TestHost.run(100);
    }

    /** Taps a visible item of the activity's options menu. */
    private void menu(int id) {
        activity.invalidateOptionsMenu();
        TestHost.run(100);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        TestHost.run(100);
    }

    private void open(String name) {
        TestHost.row(activity, name).performClick();
        TestHost.waitForList(activity);
    }

    private AlertDialog dialog(String tag) {
        TestHost.run(100);
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestHost.run(100);
    }

    private void reload() {
        fragment().onRefresh();
        TestHost.waitForList(activity);
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void zip(File file, String... names) throws Exception {
        zip(file, StandardCharsets.UTF_8, names);
    }

    private static void zip(File file, Charset charset, String... names) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), charset)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static List<String> zipNames(File file) {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        } catch (Exception e) {
            return names;
        }
        Collections.sort(names);
        return names;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
