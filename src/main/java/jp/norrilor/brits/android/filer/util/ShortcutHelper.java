/*
 * Builds a launcher ShortcutInfo for one FileEntry but does not register it. The entry's Uri
 * becomes the data of a view intent, and the icon comes from FileUtils, which maps the entry's
 * category to a drawable resource.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;

import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Builds launcher shortcuts for files and folders.
 */
public class ShortcutHelper {

    /**
     * A folder opens in FileListActivity; a file is sent as ACTION_VIEW with its MIME type, so the
     * viewer registered for that type opens it. The file id is the shortcut id.
     */
    public static ShortcutInfo createShortcut(Context context, FileEntry file, String name) {
        Uri uri = file.toUri(context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (file.isDirectory()) {
            intent.setClass(context, FileListActivity.class);
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, file.getMimeType());
            // A folder opens inside this app, but a file goes to whichever viewer matches its
            // type, so that app is granted read access to the Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Set in both cases, so the intent can start its activity outside any existing task of the
        // caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Icon icon = Icon.createWithResource(context,
                FileUtils.getFileIcon(FileUtils.getCategory(file)));

        return new ShortcutInfo.Builder(context, file.getId())
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(icon)
                .setIntent(intent)
                .build();
    }
}
