package jp.norrilor.brits.android.filer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.util.PermissionUtil;

/**
 * Shown after the storage permission was denied. It explains why the permission is needed and lets
 * the user ask again. The result is OK once the permission is held, CANCELED when the user leaves.
 */
public class PermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        findViewById(R.id.permission_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers a return from the app settings screen.
        if (PermissionUtil.hasStoragePermission(this)) {
            onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Replaces the base flow, which would start this activity again on a denial.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The system no longer asks, so only the app settings can grant it now.
            openAppSettings();
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        setResult(RESULT_OK);
        finishWithoutConfirm();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finishWithoutConfirm();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing to open; the user can still press the button or go back.
        }
    }
}
