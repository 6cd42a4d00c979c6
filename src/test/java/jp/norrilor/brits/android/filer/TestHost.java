package jp.norrilor.brits.android.filer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.stubs.VolumeDocumentsProvider;
import jp.norrilor.brits.android.filer.ui.file.DirectoryFragment;

/**
 * The host's part of a run under Robolectric (what a device gives the app): the storage
 * permission, an internal-storage volume at a given folder, and ways to let the main thread and
 * the app's worker threads run and to read what the screen shows.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Makes the folder the device's internal storage (a mounted primary volume) and grants storage access. */
    public static void installStorage(File root) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
            new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindOperationService();
    }

    /** Creates the operation service as the system would and answers binds to it with its binder. */
    public static FileOperationService bindOperationService() {
        FileOperationService service = Robolectric.buildService(FileOperationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), FileOperationService.class),
            service.onBind(new Intent()));
        return service;
    }

    /** Runs the main thread for the given time, with the clock moving. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds (background work goes on meanwhile), at most 10 s. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            run(50);
            if (condition.getAsBoolean()) {
                run(50);
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The file list of an activity showing the browser fragment. */
    public static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.content).findViewById(android.R.id.list);
    }

    /**
     * Waits until a load of the list has finished: no load runs on the worker threads and the
     * refresh spinner is off (a plain folder loads without the spinner).
     */
    public static boolean waitForList(Activity activity) {
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        run(100);
        return runUntil(() -> {
            View refresh = activity.findViewById(R.id.refresh);
            return refresh != null && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) refresh).isRefreshing()
                && loads.getActiveCount() == 0 && loads.getQueue().isEmpty();
        });
    }

    /** The title, then the rows of the list as shown: headers as "[text]", entries by name. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add(((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.file_name_text);
            if (name == null) {
                continue;
            }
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
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static File write(File file, String content) throws IOException {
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
        return Robolectric.buildContentProvider(VolumeDocumentsProvider.class).create(info).get();
    }

    /** Mounts the folder as a removable volume (an SD card) with that UUID. */
    public static void installRemovableStorage(String uuid, File folder) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
            new StorageVolumeBuilder(uuid, folder, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(uuid).build());
    }

    /** Types the name into the dialog with that tag and presses its positive button. */
    public static void answer(Activity activity, String tag, String name) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.name_text)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(activity);
    }

    /** Long-presses the row and picks the action mode's item. */
    public static void act(FileListActivity activity, String row, int item) {
        row(activity, row).performLongClick();
        ((DirectoryFragment) activity.getFileFragment()).onActionItemClicked(null, new RoboMenuItem(item));
        run(100);
    }
}
