/*
 * Converts a file-scheme URI into a local entry by taking the URI's path as a java.io.File.
 */
package jp.norrilor.brits.android.filer.model.file;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Turns a file URI, the form toUri gives for local files, back into the local entry.
 */
public class FileUriParser {

    private FileUriParser() {
    }

    public static boolean canParse(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getPath());
    }

    public static FileEntry parse(Uri uri) {
        return new DocumentUriResolver(new File(uri.getPath()));
    }
}
