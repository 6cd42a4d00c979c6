/*
 * Tests the storage-permission flow and leaving the app. `startDenied` denies the permission in
 * the shadow application, starts the list and checks its one permission request. It then answers
 * the request as denied and checks that PermissionActivity was started for a result. The first two
 * tests drive that activity and pass its result back to the list by hand, which either loads the
 * folder or finishes. The third test checks the exit confirmation and the long-press Back exit,
 * both set through shared preferences.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.norrilor.brits.android.filer.free.R;

/** The storage permission, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class PermissionExitTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("Music/");

    @Test
    public void deniedPermissionIsAskedAgainInPermissionActivityAndTheListLoads() {
        FileListActivity activity = startDenied();
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The PermissionActivity is built from the intent the list started, since Robolectric does
        // not launch started activities.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        permission.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // The grant goes to the application before the result callback, so a check in that
        // callback finds the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());

        // Delivers RESULT_OK to the list by hand; it then loads storage, here one folder.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "[1 folder]", "Music"), TestHost.screen(activity));
    }

    @Test
    public void leavingPermissionActivityWithoutTheGrantClosesTheApp() {
        FileListActivity activity = startDenied();
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // Back without a grant returns RESULT_CANCELED, and the list finishes when it gets that
        // result.
        permission.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permission).getResultCode());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAsksWhenSetAndLongPressBackLeavesAtOnce() {
        BrowseNavigationTest.prefs().putBoolean("confirm_exit", true).commit();
        FileListActivity activity = TestHost.start();
        activity.onBackPressed();
        TestHost.run(100);
        // With "confirm_exit" on, Back at the root opens a dialog. Its negative button keeps the
        // app open, and its positive button finishes it.
        TestHost.dialog(activity, "confirm_exit").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.run(100);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        TestHost.run(100);
        TestHost.dialog(activity, "confirm_exit").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        assertTrue(activity.isFinishing());

        // Long-press Back in a subfolder leaves at once (without the history) when set.
        BrowseNavigationTest.prefs().putBoolean("confirm_exit", false).putBoolean("long_press_exit", true).commit();
        activity = TestHost.start();
        BrowseNavigationTest.open(activity, "Music");
        // A long press is a down event, then a repeat 500 ms later with repeat count 1 and
        // FLAG_LONG_PRESS. With "long_press_exit" on, it finishes from a subfolder without going
        // back up.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        assertTrue(activity.isFinishing());
    }

    /** Starts the list without the storage permission and refuses it when asked: PermissionActivity is started. */
    private static FileListActivity startDenied() {
        // Denied at application level, so setup's check fails and the list asks for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only write access to external storage is requested.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        return activity;
    }
}
