/*
 * Asks the system media scanner to rescan one local file's path after the file has changed.
 */
package jp.norrilor.brits.android.filer.service.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Tells the media store about a changed local file.
 */
public class MediaScanner {

    private MediaScanner() {
    }

    /**
     * Scans the file's path, so a new file is added to the media store and a deleted or renamed
     * one is dropped from it. Files that are not local (document URIs) are left to their provider.
     */
    public static void scan(Context context, FileEntry file) {
        // A null entry or a non-local entry ends the call quietly, without a scan.
        if (file == null || !file.isLocal()) {
            return;
        }
        // The null MIME types let the scanner work out the type itself. The null callback means
        // the caller is never told when the scan finishes.
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[] { file.getPath() }, null, null);
    }
}
