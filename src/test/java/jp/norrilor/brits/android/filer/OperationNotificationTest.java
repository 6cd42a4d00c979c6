/*
 * Tests the operation notifications shown while the file list is in the background. setUp makes a
 * pipe whose copy blocks until the test feeds it, binds the FileOperationService, and starts the
 * list through a kept controller. `copyToDest` queues a copy through the UI, so a first copy of
 * the pipe keeps later operations waiting in the queue. The controller's pause/stop and
 * restart/resume decide whether the status notification (id 1) is shown. A failure notification
 * (id 2) is read only after the pipe is fed.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.FileOperationService;

/** Operation notifications while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class OperationNotificationTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("dest/", "a.txt");

    /**
     * Copying this file blocks until TestHost.feed is called, which holds the operation queue at a
     * known point.
     */
    private File pipe;
    private FileOperationService service;
    private ShadowNotificationManager notifications;
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;

    @Before
    public void setUp() throws Exception {
        // A copy of the pipe waits until the test feeds it, so operations remain.
        pipe = TestHost.pipe(storage.file("pipe"));
        service = TestHost.bindOperationService();
        // Notifications are read from the service's NotificationManager shadow, where the service
        // posts them.
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
        controller = Robolectric.buildActivity(FileListActivity.class);
        // Started through the controller so tests can move the activity between background and
        // foreground.
        activity = TestHost.start(controller);
    }

    /** Copies the row of the start folder into its folder "dest": copy, open dest, paste, back. */
    private void copyToDest(String name) {
        // Selects the row, chooses Copy, opens "dest" and presses the FAB to paste. The copy
        // dialog is answered with null, and Back returns to the start folder so the next call
        // finds its rows.
        TestHost.select(activity, name);
        TestHost.act(activity, R.id.menu_copy);
        TestHost.row(activity, "dest").performClick();
        TestHost.waitForList(activity);
        activity.findViewById(R.id.fab).performClick();
        TestHost.run(100);
        TestHost.answer(activity, "CopyDialogFragment", null);
        activity.onBackPressed();
        TestHost.waitForList(activity);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failed assertion shows
        // it instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void backgroundShowsStatusAndFailureAndComingBackRemovesStatus() throws Exception {
        copyToDest("pipe");
        // Queued behind the blocked pipe copy, this copy into its own subfolder fails only once
        // the pipe is fed.
        copyToDest("dest");  // a folder into itself fails after the pipe's copy
        controller.pause().stop();
        // Stopped with work pending: status notification 1 shows "Copy" and a Cancel action.
        Notification status = notifications.getNotification(1);
        assertEquals("Copy", text(status, Notification.EXTRA_TITLE));
        assertEquals("Cancel", status.actions[0].title.toString());

        controller.restart().resume();
        TestHost.run(100);
        // Returning to the foreground removes the status notification.
        assertNull(notifications.getNotification(1));

        controller.pause().stop();
        TestHost.feed(pipe);
        // After going back to the background and feeding the pipe, the pipe copy finishes and the
        // folder copy fails. Failure notification 2 carries the sub-folder message, and the copied
        // pipe holds "p".
        assertTrue(TestHost.runUntil(() -> notifications.getNotification(2) != null));
        Notification failure = notifications.getNotification(2);
        assertEquals(activity.getString(R.string.fail), text(failure, Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.msg_fail_sub_folder), text(failure, Notification.EXTRA_TEXT));
        assertEquals("p", new String(Files.readAllBytes(storage.file("dest/pipe").toPath())));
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
        TestHost.feed(pipe);
        TestHost.sleep(500);
        TestHost.run(100);
        assertFalse(storage.file("dest/a.txt").exists());
    }
}
