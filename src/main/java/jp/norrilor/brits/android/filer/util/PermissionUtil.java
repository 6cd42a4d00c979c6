/*
 * Answers one runtime question through a static check: whether the app holds the external storage
 * write permission. The private constructor means the class is never instantiated.
 */
package jp.norrilor.brits.android.filer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks.
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * True when the app holds the write permission for external storage, which also covers reading.
     */
    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }
}
