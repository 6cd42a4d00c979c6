package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;

/** Job 27: operation notifications while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class OperationNotificationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    private File pipe;
    private FileOperationService service;
    private ShadowNotificationManager notifications;
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("storage");
        new File(root, "dest").mkdir();
        TestHost.write(new File(root, "a.txt"), "a");
        // A named pipe: a copy of it waits until the test writes into it, so operations remain.
        pipe = new File(root, "pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        TestHost.installStorage(root);
        service = TestHost.bindOperationService();
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        activity = controller.get();
        TestHost.waitForList(activity);
    }

    /** Copies the row of the start folder into its folder "dest": copy, open dest, paste, back. */
    private void copyToDest(String name) {
        TestHost.act(activity, name, R.id.menu_copy);
        TestHost.row(activity, "dest").performClick();
        TestHost.waitForList(activity);
        activity.findViewById(R.id.fab).performClick();
        TestHost.run(100);
        TestHost.answer(activity, "CopyDialogFragment", null);
        activity.onBackPressed();
        TestHost.waitForList(activity);
    }

    private void feedPipe() throws IOException {
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write('p');
        }
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void backgroundShowsStatusAndFailureAndComingBackRemovesStatus() throws Exception {
        copyToDest("pipe");
        copyToDest("dest");  // a folder into itself fails after the pipe's copy
        controller.pause().stop();
        Notification status = notifications.getNotification(1);
        assertEquals("Copy", text(status, Notification.EXTRA_TITLE));
        assertEquals("Cancel", status.actions[0].title.toString());

        controller.restart().resume();
        TestHost.run(100);
        assertNull(notifications.getNotification(1));

        controller.pause().stop();
        feedPipe();
        assertTrue(TestHost.runUntil(() -> notifications.getNotification(2) != null));
        Notification failure = notifications.getNotification(2);
        assertEquals(activity.getString(R.string.fail), text(failure, Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.msg_fail_sub_folder), text(failure, Notification.EXTRA_TEXT));
        assertEquals("p", new String(Files.readAllBytes(new File(root, "dest/pipe").toPath())));
    }

    @Test
    public void cancelInTheStatusNotificationStopsTheQueue() throws Exception {
        copyToDest("pipe");
        copyToDest("a.txt");
        controller.pause().stop();
        // The system delivers the tapped action's intent to the service.
        service.onStartCommand(shadowOf(notifications.getNotification(1).actions[0].actionIntent).getSavedIntent(), 0, 1);
        TestHost.run(100);
        assertNull(notifications.getNotification(1));
        feedPipe();
        TestHost.sleep(500);
        TestHost.run(100);
        assertFalse(new File(root, "dest/a.txt").exists());
    }
}
