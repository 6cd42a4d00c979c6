/*
 * Sets up under Robolectric what a device would give the file manager, and drives its screens the
 * way a user would. installStorage, which the Storage rule also runs once its files exist, mounts
 * a folder as the primary volume, grants the storage permission and answers binds to the operation
 * service. The main looper runs only when told to, so each helper that changes the screen ends
 * with run. runUntil alternates main-thread steps with real sleeps so that worker threads can
 * finish. Rows and dialogs are found only among views already laid out or shown.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.stubs.VolumeDocumentsProvider;

/**
 * The host's part of a run under Robolectric (what a device gives the app): the storage
 * permission, an internal-storage volume at a given folder, and ways to let the main thread and
 * the app's worker threads run and to read what the screen shows.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * A rule: a temporary folder whose folder "storage" is made the device's internal storage
     * before each test, holding the given folders (names ending in "/") and files. The n-th file
     * holds n bytes, so a sort by size follows the order given.
     */
    public static final class Storage extends TemporaryFolder {

        /**
         * These are paths relative to root, and a trailing slash marks a folder.
         */
        private final String[] entries;
        /**
         * This is null until before() has run, so root() and file() work only inside a test.
         */
        private File root;

        public Storage(String... entries) {
            this.entries = entries;
        }

        @Override
        protected void before() throws Throwable {
            // super.before() creates the temporary folder that newFolder works in.
            super.before();
            root = newFolder("storage");
            // Only files are counted, so folders do not shift the sizes: for ("a/", "x.txt",
            // "b/y.txt"), x.txt holds 1 byte and y.txt holds 2.
            int size = 0;
            for (String entry : entries) {
                if (entry.endsWith("/")) {
                    file(entry).mkdirs();
                } else {
                    write(file(entry), "x".repeat(++size));
                }
            }
            installStorage(root);
        }

        /** The folder of the internal storage. */
        public File root() {
            return root;
        }

        /** The file or folder at that path in the internal storage. */
        public File file(String path) {
            return new File(root, path);
        }
    }

    /** Makes the folder the device's internal storage (a mounted primary volume) and grants storage access. */
    public static void installStorage(File root) {
        Application app = RuntimeEnvironment.getApplication();
        // Environment's directory and state and the StorageManager volume all point at root with
        // the same mounted state.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
            new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage and the operation service are set up together, so every test that installs
        // storage can bind to the service.
        bindOperationService();
    }

    /** Creates the operation service as the system would and answers binds to it with its binder. */
    public static FileOperationService bindOperationService() {
        // create() runs the service's onCreate, as the system would before a bind.
        FileOperationService service = Robolectric.buildService(FileOperationService.class).create().get();
        // A bindService for this component then receives this instance's binder, and the returned
        // service lets a test reach that same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), FileOperationService.class),
            service.onBind(new Intent()));
        return service;
    }

    /** Runs the main thread for the given time, with the clock moving. */
    public static void run(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds (background work goes on meanwhile), at most 10 s. */
    public static boolean runUntil(BooleanSupplier condition) {
        // The limit is in real time, while each round moves the main clock by 50 ms however much
        // real time passes.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            run(50);
            if (condition.getAsBoolean()) {
                // One more step after success lets the tasks posted by the change that met the
                // condition run too.
                run(50);
                return true;
            }
            // The real sleep gives the worker threads time, since they do not follow the main
            // looper's clock.
            sleep(20);
        }
        // A timeout is returned as false, not thrown, so callers that need success wrap the call
        // in assertTrue.
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the wait just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** The file list of an activity showing the browser fragment. */
    public static RecyclerView list(Activity activity) {
        // Searching inside R.id.content keeps other lists, such as the drawer's, from being taken.
        return activity.findViewById(R.id.content).findViewById(android.R.id.list);
    }

    /**
     * Waits until the list's load has finished: the list fragment drops its load task once the
     * result is shown (a task handed to the worker threads may not have started yet).
     */
    public static boolean waitForList(Activity activity) {
        // The first step lets the load task be created, because before that loadTask is also null
        // and the wait would end at once.
        run(100);
        return runUntil(() -> {
            Fragment list = activity.getFragmentManager().findFragmentById(R.id.content);
            // The private field loadTask is read by reflection, so renaming that field breaks
            // every wait here.
            return list != null && ReflectionHelpers.getField(list, "loadTask") == null;
        });
    }

    /** Starts the file list and waits for its first load. */
    public static FileListActivity start() {
        return start(Robolectric.buildActivity(FileListActivity.class));
    }

    /** Starts the file list of that controller and waits for its first load. */
    public static FileListActivity start(ActivityController<FileListActivity> controller) {
        // setup() takes the activity through create, start, resume and becoming visible, and a
        // first load not done within 10 s fails the test.
        FileListActivity activity = controller.setup().get();
        assertTrue(waitForList(activity));
        return activity;
    }

    /** Starts the viewer on the file, as a tap in the file list does (with a read grant and the given flags). */
    public static <T extends Activity> T view(Class<T> viewer, File file, String type, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | flags);
        T activity = Robolectric.buildActivity(viewer, intent).setup().get();
        run(100);
        return activity;
    }

    /** The title, then the rows of the list as shown: headers as "[text]", entries by name. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add(((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        RecyclerView list = list(activity);
        // Only rows the RecyclerView has laid out are its children, so rows off the screen are
        // never listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.file_name_text);
            if (name == null) {
                continue;
            }
            // View type 1 is taken as a header, which gives lines such as "[2 folders]".
            boolean header = list.getChildViewHolder(row).getItemViewType() == 1;
            lines.add(header ? "[" + name.getText() + "]" : name.getText().toString());
        }
        return lines;
    }

    /** The row showing that name, or null. */
    public static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_name_text);
            // contentEquals compares the shown CharSequence with the name, styled or not, and the
            // first match wins.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static File write(File file, String content) throws IOException {
        // Missing parent folders are made first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static ViewGroup root(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /** Registers the stand-in (stubs/) for the device's storage documents provider, as the system would. */
    public static VolumeDocumentsProvider registerDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = VolumeDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) attaches the provider under that authority, so resolver calls to it reach
        // the returned instance.
        return Robolectric.buildContentProvider(VolumeDocumentsProvider.class).create(info).get();
    }

    /** Mounts the folder as a removable volume (an SD card) with that UUID. */
    public static void installRemovableStorage(String uuid, File folder) {
        // Unlike the internal volume, this one is not primary, is removable and has its filesystem
        // UUID set to uuid, while Environment is left unchanged.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
            new StorageVolumeBuilder(uuid, folder, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(uuid).build());
    }

    /** Chooses an item of the activity's options menu as a user does; it must be shown. */
    public static void menu(Activity activity, int id) {
        // Invalidating first makes the menu reflect the current state before the item is looked
        // up.
        activity.invalidateOptionsMenu();
        run(100);
        // findItem gives null for an id missing from the menu, which then fails at the visibility
        // check.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        run(100);
    }

    /** The dialog shown by the dialog fragment with that tag, or null when none is shown. */
    public static AlertDialog dialog(Activity activity, String tag) {
        // This step first lets a pending fragment transaction commit and the dialog show.
        run(100);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
            ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Types the name (unless null) into the dialog with that tag and presses its positive button;
     * returns the name field.
     */
    public static EditText enter(Activity activity, String tag, String name) {
        AlertDialog dialog = dialog(activity, tag);
        // The dialog must be showing, since otherwise dialog() returns null and this line throws.
        EditText text = dialog.findViewById(R.id.name_text);
        // A null name keeps whatever the dialog put in the field, such as a suggested name.
        if (name != null) {
            text.setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        return text;
    }

    /** Answers the dialog as enter does, then lets the list load. */
    public static void answer(Activity activity, String tag, String name) {
        enter(activity, tag, name);
        // The list is waited for because the dialog's operation may reload it, and the wait's
        // result is not checked.
        waitForList(activity);
    }

    /** Long-presses the first row (once the list shows it), which starts the action mode, and taps the others. */
    public static void select(Activity activity, String first, String... more) {
        // The first row may appear only after a load, so the test waits for it and uses its name
        // as the failure message.
        assertTrue(first, runUntil(() -> row(activity, first) != null));
        // The long press starts the selection, and the other rows must already be laid out, since
        // row() returns null otherwise.
        row(activity, first).performLongClick();
        for (String name : more) {
            row(activity, name).performClick();
        }
    }

    /** The action mode of the file list's selection. */
    public static ActionMode mode(FileListActivity activity) {
        // The file fragment's private field actionMode is read by reflection.
        return ReflectionHelpers.getField(activity.getFileFragment(), "actionMode");
    }

    /** Picks the item of the selection's action mode. */
    public static void act(FileListActivity activity, int item) {
        mode(activity).getMenu().performIdentifierAction(item, 0);
        run(100);
    }

    /** The drawer's list of volumes, bookmarks and screens. */
    public static RecyclerView drawerList(Activity activity) {
        // The drawer fragment's root view is cast straight to the RecyclerView.
        return (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.bookmark_fragment).getView();
    }

    /** Taps the drawer's row with that text and lets the list load. */
    public static void tapDrawer(Activity activity, String text) {
        RecyclerView list = drawerList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.text);
            if (view != null && text.contentEquals(view.getText())) {
                list.getChildAt(i).performClick();
                waitForList(activity);
                return;
            }
        }
        // This is reached only when no laid-out row has that text.
        throw new AssertionError("no drawer row " + text);
    }

    /** Makes a named pipe there: a copy of it waits until feed writes into it, so the operation stays open. */
    public static File pipe(File file) throws Exception {
        // This runs the host's mkfifo, so that command must be on the path, and an exit status of
        // 0 is asserted.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Writes one byte "p" into the pipe and closes it, which lets its copy finish. */
    public static void feed(File pipe) throws IOException {
        // Try-with-resources closes the pipe right after the one byte.
        try (RandomAccessFile out = new RandomAccessFile(pipe, "rw")) {
            out.write('p');
        }
    }
}
