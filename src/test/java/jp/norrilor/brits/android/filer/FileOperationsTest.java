/*
 * Drives each operation on the list screen's selection end to end against the test storage. This
 * covers selection mode, copy and move with paste, delete, rename, compress, extract, shortcuts,
 * share, open with, search results, properties, error reporting and the progress footer. setUp
 * writes a fixed tree, binds the operation service and starts the activity. Work then runs in that
 * service, so tests poll with TestHost.runUntil for its effects. Dialogs are looked up by fragment
 * tag, and private helpers click their buttons, fill fields, rebuild dialogs from parcelled
 * arguments, and write or read zip files.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.ui.file.DirectoryFragment;

/** File operations on the selection in FileListActivity. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage();

    /**
     * Bound in setUp before the activity starts and kept for the foreground notification checks
     * through shadowOf.
     */
    private FileOperationService service;
    /**
     * Kept so a test can pause and resume the activity while an operation runs.
     */
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Dest/a.txt holds different text from a.txt, so its content after a paste shows whether
        // the clash was overwritten or skipped.
        TestHost.write(storage.file("a.txt"), "new a");
        TestHost.write(storage.file("b.txt"), "b");
        TestHost.write(storage.file("dir/inner.txt"), "inner");
        TestHost.write(storage.file("Dest/a.txt"), "old a");
        service = TestHost.bindOperationService();
        controller = Robolectric.buildActivity(FileListActivity.class);
        activity = TestHost.start(controller);
    }

    @Test
    public void longPressStartsTheModeTheTitleCountsAndSelectAllSelectsEverything() {
        TestHost.select(activity, "a.txt");
        assertEquals("1 selected", TestHost.mode(activity).getTitle());
        // While the mode is on, a plain tap adds the row to the selection instead of opening it.
        TestHost.row(activity, "b.txt").performClick();
        assertEquals("2 selected", TestHost.mode(activity).getTitle());
        TestHost.menu(activity, R.id.menu_select_all);
        // Select all takes every row in the folder: a.txt, b.txt, dir and Dest make four.
        assertEquals("4 selected", TestHost.mode(activity).getTitle());
    }

    @Test
    public void copyThenPasteInAnotherFolderAsksOnAClashAndKeepsTheSources() throws Exception {
        TestHost.select(activity, "a.txt", "dir");
        TestHost.act(activity, R.id.menu_copy);
        // The toast confirms the selection is held for pasting; nothing is copied until the paste.
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());
        BrowseNavigationTest.open(activity, "Dest");
        // The floating button becomes clickable once something is held to paste.
        assertTrue(activity.findViewById(R.id.fab).isClickable());
        activity.findViewById(R.id.fab).performClick();
        TestHost.run(100);
        AlertDialog transfer = dialog("CopyDialogFragment");
        // The transfer dialog lists the two held sources. The copy rebuilt from its parcelled
        // arguments must list them too; it is then dismissed so only the first dialog acts.
        assertEquals(2, transfer.getListView().getAdapter().getCount());
        AlertDialog again = recreated("CopyDialogFragment");
        assertEquals(2, again.getListView().getAdapter().getCount());
        again.dismiss();
        click(transfer, DialogInterface.BUTTON_POSITIVE);
        // Dest already has a.txt, so a confirm dialog asks first; its positive button overwrites,
        // as the content new a checked below shows.
        click(dialog("copy_confirm"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> storage.file("Dest/dir/inner.txt").exists()));
        // Waiting for the dir row ensures Dest was relisted after the copy.
        assertTrue(TestHost.runUntil(() -> TestHost.row(activity, "dir") != null));
        assertEquals("new a", read(storage.file("Dest/a.txt")));
        // A copy leaves both sources in place.
        assertTrue(storage.file("a.txt").exists() && storage.file("dir/inner.txt").exists());
    }

    @Test
    public void deleteAfterConfirmRemovesFilesAndFoldersWithTheirContentAndHidesTheFooter() {
        TestHost.select(activity, "b.txt", "dir");
        TestHost.act(activity, R.id.menu_delete);
        click(dialog("delete_confirm"), DialogInterface.BUTTON_POSITIVE);
        // Deletion runs in the service, so the test polls until both entries are gone, dir
        // together with its inner file.
        assertTrue(TestHost.runUntil(() -> !storage.file("dir").exists() && !storage.file("b.txt").exists()));
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "[1 folder]", "Dest", "[1 file]", "a.txt"),
            TestHost.screen(activity));
        // The quick operation's show and hide of the progress footer came at once: the hide wins.
        TestHost.run(1000);
        assertTrue(activity.findViewById(R.id.footer).getTranslationY() > 0);
    }

    @Test
    public void renameOffersTheBaseNameAndKeepsOrChangesTheExtension() {
        TestHost.select(activity, "a.txt");
        TestHost.act(activity, R.id.menu_rename);
        // The name field holds only the base name; the extension is kept separately.
        assertEquals("a", text(dialog("RenameTaskFragmentRenameDialogFragment"), R.id.name_text));
        // Entering c keeps the old extension, which gives c.txt, and the new path is handed to the
        // media scanner.
        TestHost.enter(activity, "RenameTaskFragmentRenameDialogFragment", "c");
        assertTrue(storage.file("c.txt").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(storage.file("c.txt").getPath()));
        TestHost.waitForList(activity);
        TestHost.select(activity, "c.txt");
        TestHost.act(activity, R.id.menu_rename);
        AlertDialog rename = dialog("RenameTaskFragmentRenameDialogFragment");
        // Ticking change_extension lets the extension field replace txt, which gives c.md.
        rename.findViewById(R.id.change_extension_check).performClick();
        type(rename, R.id.extension_text, "md");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(storage.file("c.md").exists() && !storage.file("c.txt").exists());
        TestHost.waitForList(activity);
        assertTrue(TestHost.screen(activity).contains("c.md"));
    }

    @Test
    public void compressOffersAFreeNameAndZipsTheSelectionWithPaths() throws Exception {
        // dir.zip takes the name that compressing dir would offer; reload lists this file written
        // straight to disk.
        TestHost.write(storage.file("dir.zip"), "taken");
        reload();
        TestHost.select(activity, "a.txt", "dir");
        TestHost.act(activity, R.id.menu_compress);
        TestHost.enter(activity, "CompressTaskFragmentNameDialogFragment", "pack");
        File zip = storage.file("pack.zip");
        assertTrue(TestHost.runUntil(() -> zipNames(zip).contains("dir/inner.txt")));
        // Names come back sorted, and the folder has its own entry ending in a slash ahead of its
        // file.
        assertEquals(Arrays.asList("a.txt", "dir/", "dir/inner.txt"), zipNames(zip));
        TestHost.select(activity, "dir");
        TestHost.act(activity, R.id.menu_compress);
        // With dir.zip taken, the offered name gets the suffix (1).
        assertEquals("dir (1)", text(dialog("CompressTaskFragmentNameDialogFragment"), R.id.name_text));
    }

    @Test
    public void compressUnderKeepBothWritesBesideTheArchiveOfThatName() throws Exception {
        // Sets overwrite_policy to 1 and reports it through onSettingsChanged, which changes what
        // happens when the archive name already exists.
        BrowseNavigationTest.prefs().putString("overwrite_policy", "1").commit();
        activity.onSettingsChanged();
        TestHost.write(storage.file("old.zip"), "old");
        reload();
        compressOver("old");
        // The new archive is written as old (1).zip, while old.zip keeps its three bytes.
        assertTrue(TestHost.runUntil(() -> zipNames(storage.file("old (1).zip")).contains("a.txt")));
        assertEquals("old", read(storage.file("old.zip")));
    }

    @Test
    public void extractOffersTheArchiveNameAndFillsANewFolderBesideIt() throws Exception {
        // Each entry's content is its own name, so arc/x.txt must read x.txt.
        zip(storage.file("arc.zip"), "x.txt", "sub/y.txt");
        reload();
        TestHost.select(activity, "arc.zip");
        TestHost.act(activity, R.id.menu_extract);
        AlertDialog name = dialog("ExtractFragmentNameDialogFragment");
        // The offered folder name is the archive name without .zip.
        assertEquals("arc", text(name, R.id.name_text));
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> storage.file("arc/sub/y.txt").exists()));
        assertEquals("x.txt", read(storage.file("arc/x.txt")));
    }

    @Test
    public void createShortcutPinsAShortcutThatOpensTheFolderInTheApp() {
        TestHost.select(activity, "dir");
        TestHost.act(activity, R.id.menu_create_shortcut);
        AlertDialog name = dialog("ShortcutTaskFragmentNameDialogFragment");
        assertEquals("dir", text(name, R.id.name_text));
        click(name, DialogInterface.BUTTON_POSITIVE);
        // The positive button pins the shortcut immediately, and the shortcut manager then reports
        // exactly one pinned shortcut.
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("dir", pinned.get(0).getShortLabel());
        Intent intent = pinned.get(0).getIntent();
        // A fresh activity started with the pinned intent must list dir, since a folder shortcut
        // targets FileListActivity with the folder's Uri as data.
        FileListActivity opened = TestHost.start(Robolectric.buildActivity(FileListActivity.class, intent));
        assertEquals(Arrays.asList("dir", "[1 file]", "inner.txt"), TestHost.screen(opened));
    }

    @Test
    public void shareSendsOneFileWithItsTypeOrSeveralFiles() {
        TestHost.select(activity, "a.txt");
        // A single selected file is sent with ACTION_SEND and its own MIME type.
        Intent send = chosen(R.id.menu_share, Intent.ACTION_SEND);
        assertEquals("text/plain", send.getType());
        TestHost.row(activity, "b.txt").performClick();
        // Tapping b.txt adds it; with two files the share becomes ACTION_SEND_MULTIPLE, with both
        // Uris in EXTRA_STREAM.
        send = chosen(R.id.menu_share, Intent.ACTION_SEND_MULTIPLE);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The share grants no write access to its receivers.
        assertEquals(0, send.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void openWithShowsAChooserForTheFile() {
        TestHost.select(activity, "a.txt");
        // The chooser wraps an ACTION_VIEW that carries the file's type and a Uri ending in its
        // name.
        Intent view = chosen(R.id.menu_open_with, Intent.ACTION_VIEW);
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("a.txt"));
    }

    @Test
    public void openFileLocationOnASearchResultOpensItsFolder() {
        TestHost.menu(activity, R.id.menu_search);
        AlertDialog search = dialog("SearchDialogFragment");
        // Searching for inner from the root finds dir/inner.txt, and the results are shown in the
        // same list.
        type(search, R.id.keyword_text, "inner");
        click(search, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitForList(activity);
        TestHost.select(activity, "inner.txt");
        // Open file location is offered for a selected search result, and it opens the folder that
        // contains the result.
        assertTrue(TestHost.mode(activity).getMenu().findItem(R.id.menu_open_file_location).isVisible());
        TestHost.act(activity, R.id.menu_open_file_location);
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("dir", "[1 file]", "inner.txt"), TestHost.screen(activity));
    }

    @Test
    public void propertiesShowTheFolderCountsAndAnImagesSizeAndCamera() throws Exception {
        TestHost.select(activity, "dir");
        TestHost.act(activity, R.id.menu_property);
        AlertDialog details = dialog("FileDetailDialogFragment");
        // Folder counts are computed in the background, so the contains line is polled.
        assertTrue(TestHost.runUntil(() -> text(details, R.id.contains_text).startsWith("1 file")));
        assertEquals("dir", text(details, R.id.name_text));
        // The folder's size is its one file, whose content inner is 5 bytes.
        assertEquals("5 bytes", text(details, R.id.size_text));
        details.dismiss();
        File photo = storage.file("photo.jpg");
        // A plain 64 by 48 JPEG gets make and model tags, so the dialog has dimensions and a
        // camera line to show.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
        exif.setAttribute(ExifInterface.TAG_MODEL, "EOS");
        exif.saveAttributes();
        reload();
        TestHost.select(activity, "photo.jpg");
        TestHost.act(activity, R.id.menu_property);
        AlertDialog photoDetails = dialog("FileDetailDialogFragment");
        assertTrue(TestHost.runUntil(() -> !text(photoDetails, R.id.camera_text).isEmpty()));
        assertEquals("64 x 48", text(photoDetails, R.id.dimensions_text));
        // The camera line joins make and model with a space.
        assertEquals("Canon EOS", text(photoDetails, R.id.camera_text));
        assertTrue(((CheckBox) photoDetails.findViewById(R.id.read_check)).isChecked());
        assertFalse(text(photoDetails, R.id.modified_text).isEmpty());
    }

    @Test
    public void propertiesFromTheMenuDescribeTheCurrentFolder() throws Exception {
        BrowseNavigationTest.open(activity, "dir");
        // From the options menu, with nothing selected, the properties describe the open folder.
        TestHost.menu(activity, R.id.menu_property);
        AlertDialog details = dialog("FileDetailDialogFragment");
        assertTrue(TestHost.runUntil(() -> text(details, R.id.contains_text).startsWith("1 file")));
        assertEquals("dir", text(details, R.id.name_text));
        // A copy rebuilt from parcelled arguments still names the same folder.
        assertEquals("dir", text(recreated("FileDetailDialogFragment"), R.id.name_text));
    }

    @Test
    public void moveRemovesTheSourcesSkipKeepsTheClashAndFailuresShowOneByOne() throws Exception {
        TestHost.select(activity, "b.txt");
        TestHost.act(activity, R.id.menu_cut);
        paste("Dest");
        // Cut followed by paste moves the file: it appears in Dest and leaves the root.
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> storage.file("Dest/b.txt").exists()));
        assertFalse(storage.file("b.txt").exists());
        // Back returns from the pasted-into folder to the root, where the next selection is made;
        // the same happens before each later paste.
        activity.onBackPressed();
        TestHost.select(activity, "a.txt");
        TestHost.act(activity, R.id.menu_copy);
        paste("Dest");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        // Dest/a.txt exists, so the clash question comes; the negative answer skips the file and
        // leaves old a in place.
        click(dialog("copy_confirm"), DialogInterface.BUTTON_NEGATIVE);
        TestHost.run(500);
        assertEquals("old a", read(storage.file("Dest/a.txt")));

        activity.onBackPressed();
        TestHost.select(activity, "dir");
        TestHost.act(activity, R.id.menu_copy);
        // Pasting dir into itself fails, and the error dialog appears.
        paste("dir");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = dialog("operation_error");
        assertTrue(TestHost.runUntil(() -> result.isShowing()));
        activity.onBackPressed();
        TestHost.select(activity, "a.txt");
        TestHost.act(activity, R.id.menu_copy);
        // Pasting a.txt into its own folder, the root, adds a second failure.
        activity.findViewById(R.id.fab).performClick();
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        TestHost.run(500);
        // Failures show one at a time in the same dialog: first the sub folder message, then OK
        // brings up the same-file message, and a second OK closes it.
        assertEquals(activity.getString(R.string.msg_fail_sub_folder), text(result, R.id.message_text));
        click(result, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_fail_same_file), text(result, R.id.message_text));
        click(result, DialogInterface.BUTTON_POSITIVE);
        assertFalse(result.isShowing());
        // The failed copy of dir into itself created nothing.
        assertFalse(storage.file("dir/dir").exists());
    }

    @Test
    public void renameKeepsTheDialogOpenOnAClashOrAnEmptyName() {
        TestHost.select(activity, "a.txt");
        TestHost.act(activity, R.id.menu_rename);
        AlertDialog rename = dialog("RenameTaskFragmentRenameDialogFragment");
        TestHost.enter(activity, "RenameTaskFragmentRenameDialogFragment", "b");
        // Entering b keeps the .txt extension and so clashes with b.txt; the error is set on the
        // name field and the dialog stays open.
        assertEquals(activity.getString(R.string.file_already_exists),
            ((TextView) rename.findViewById(R.id.name_text)).getError().toString());
        // A blank name is refused as well, and neither file changes.
        TestHost.enter(activity, "RenameTaskFragmentRenameDialogFragment", " ");
        assertTrue(rename.isShowing());
        assertTrue(storage.file("a.txt").exists() && storage.file("b.txt").exists());
    }

    @Test
    public void compressAndExtractAskBeforeOverwritingAndBadArchivesFail() throws Exception {
        // old.zip and arc/x.txt already exist, so both compress and extract meet a clash.
        TestHost.write(storage.file("old.zip"), "old");
        TestHost.write(storage.file("arc/x.txt"), "old x");
        zip(storage.file("arc.zip"), StandardCharsets.UTF_8, "x.txt");
        storage.file("bad").mkdir();
        // The entry name is written in Shift_JIS rather than UTF-8.
        zip(storage.file("bad/sjis.zip"), Charset.forName("Shift_JIS"), "\u65e5\u672c.txt");
        byte[] whole = Files.readAllBytes(storage.file("arc.zip").toPath());
        // The first 40 bytes of a valid archive, cut short before its end.
        Files.write(storage.file("bad/cut.zip").toPath(), Arrays.copyOf(whole, 40));
        reload();
        compressOver("old");
        // Answering yes replaced the plain-text old.zip with a real archive.
        assertTrue(TestHost.runUntil(() -> zipNames(storage.file("old.zip")).contains("a.txt")));

        // No keeps the existing arc/x.txt; yes then overwrites it with the archive's 5-byte x.txt.
        extract("arc.zip", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("old x", read(storage.file("arc/x.txt")));
        extract("arc.zip", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.runUntil(() -> storage.file("arc/x.txt").length() == 5));
        assertEquals("x.txt", read(storage.file("arc/x.txt")));

        BrowseNavigationTest.open(activity, "bad");
        // Answer 0 means no folder of that name exists, so no confirm dialog is clicked; the
        // encoding failure appears in the error dialog.
        extract("sjis.zip", 0);
        assertEquals(activity.getString(R.string.msg_fail_encoding), text(dialog("operation_error"), R.id.message_text));
        click(dialog("operation_error"), DialogInterface.BUTTON_POSITIVE);
        extract("cut.zip", 0);
        // The cut archive fails with the general message.
        assertEquals(activity.getString(R.string.fail), text(dialog("operation_error"), R.id.message_text));
    }

    @Test
    public void theFooterShowsTheStepAndPercentageAndCancelStopsTheQueueAndDropsTheUnfinishedCopy() throws Exception {
        // The copy is held on the pipe, with the footer shown at 50%.
        File pipe = startBlockedCopy();
        View footer = activity.findViewById(R.id.footer);
        assertEquals(activity.getString(R.string.copying), text(footer, R.id.action_text));
        activity.onBackPressed();
        TestHost.select(activity, "b.txt");
        // The delete of b.txt queues behind the held copy.
        TestHost.act(activity, R.id.menu_delete);
        click(dialog("delete_confirm"), DialogInterface.BUTTON_POSITIVE);
        // Cancel stops the held copy and drops the queued delete, and the footer slides away.
        footer.findViewById(R.id.cancel_button).performClick();
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() > 0));
        // Feeding the pipe releases the copy thread; the sleep gives it real time to finish before
        // the looper runs.
        TestHost.feed(pipe);
        TestHost.sleep(300);
        TestHost.run(500);
        // The queued delete never ran, a.txt was never copied over Dest/a.txt, and the unfinished
        // Dest/0pipe was removed.
        assertTrue(storage.file("b.txt").exists());
        assertEquals("old a", read(storage.file("Dest/a.txt")));
        assertFalse(storage.file("Dest/0pipe").exists());
    }

    @Test
    public void theServiceStaysInTheForegroundWhileAwayAndTheFooterHidesWhenTheQueueEmpties() throws Exception {
        File pipe = startBlockedCopy();
        // While the activity is paused, the service holds a foreground notification.
        controller.pause();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        controller.resume();
        View footer = activity.findViewById(R.id.footer);
        // Once the activity resumes, the footer shows and the service leaves the foreground state.
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() == 0 && shadowOf(service).isForegroundStopped()));
        TestHost.feed(pipe);
        // When the pipe is fed, the queue empties and the footer hides; by then a.txt has been
        // copied over Dest/a.txt.
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() > 0));
        assertEquals("new a", read(storage.file("Dest/a.txt")));
    }

    /** Copies a named pipe and a.txt into Dest; the copy waits on the pipe until it is fed. */
    private File startBlockedCopy() throws Exception {
        File pipe = TestHost.pipe(storage.file("0pipe"));
        // reload lists the pipe, which was created outside the app.
        reload();
        TestHost.select(activity, "0pipe", "a.txt");
        TestHost.act(activity, R.id.menu_copy);
        paste("Dest");
        click(dialog("CopyDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        // Dest/a.txt exists, so the overwrite question is answered yes.
        click(dialog("copy_confirm"), DialogInterface.BUTTON_POSITIVE);
        View footer = activity.findViewById(R.id.footer);
        // Polled until the footer sits at translation 0 and reads 50%.
        assertTrue(TestHost.runUntil(() -> footer.getTranslationY() == 0 && "50%".equals(text(footer, R.id.progress_text))));
        return pipe;
    }

    /** Compresses a.txt into the archive of that name, which exists, and answers Yes to overwrite it. */
    private void compressOver(String name) {
        TestHost.select(activity, "a.txt");
        TestHost.act(activity, R.id.menu_compress);
        TestHost.enter(activity, "CompressTaskFragmentNameDialogFragment", name);
        // CONFIRM_DIALOG is the overwrite question for the existing archive.
        click(dialog("CONFIRM_DIALOG"), DialogInterface.BUTTON_POSITIVE);
    }

    private void extract(String archive, int answer) {
        TestHost.select(activity, archive);
        TestHost.act(activity, R.id.menu_extract);
        // Passes null as the name. Answer 0 means no overwrite question is expected, so
        // CONFIRM_DIALOG is clicked only for other answers.
        TestHost.enter(activity, "ExtractFragmentNameDialogFragment", null);
        if (answer != 0) {
            click(dialog("CONFIRM_DIALOG"), answer);
        }
        // Half a second of looper time lets the extraction run and report.
        TestHost.run(500);
    }

    private void paste(String folder) {
        BrowseNavigationTest.open(activity, folder);
        activity.findViewById(R.id.fab).performClick();
    }

    private AlertDialog dialog(String tag) {
        // Fails with the tag as its message when no dialog with that tag is shown.
        AlertDialog dialog = TestHost.dialog(activity, tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Shows the dialog of that tag anew from its arguments, unparcelled as after the process was killed. */
    private AlertDialog recreated(String tag) throws Exception {
        // The arguments are written to a Parcel and read back from position 0 with the test's
        // class loader, so the new instance gets only what survives parcelling.
        Parcel parcel = Parcel.obtain();
        Fragment shown = activity.getFragmentManager().findFragmentByTag(tag);
        parcel.writeBundle(shown.getArguments());
        parcel.setDataPosition(0);
        // Needs the fragment's no-argument constructor. The copy is shown under the tag plus
        // again, so both dialogs can exist side by side.
        DialogFragment again = (DialogFragment) shown.getClass().newInstance();
        again.setArguments(parcel.readBundle(getClass().getClassLoader()));
        parcel.recycle();
        again.show(activity.getFragmentManager(), tag + " again");
        TestHost.run(100);
        return dialog(tag + " again");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // 100 ms of looper time lets the work the click posted run.
        TestHost.run(100);
    }

    /**
     * Asks the shown DirectoryFragment to relist its folder, so files written straight to disk
     * appear; the cast assumes that fragment is the one showing.
     */
    private void reload() {
        ((DirectoryFragment) activity.getFileFragment()).onRefresh();
        TestHost.waitForList(activity);
    }

    /** Picks the item of the action mode; returns the intent in the chooser it starts, which must have that action. */
    private Intent chosen(int item, String action) {
        TestHost.act(activity, item);
        // getNextStartedActivity removes the intent from the record, so each call reads the next
        // chooser started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real intent travels inside the chooser as EXTRA_INTENT.
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void zip(File file, String... names) throws Exception {
        zip(file, StandardCharsets.UTF_8, names);
    }

    private static void zip(File file, Charset charset, String... names) throws Exception {
        // The charset applies to entry names only; each entry's content is always the UTF-8 bytes
        // of its name.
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
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
