/*
 * Maps a content URI to a local file by asking its provider for the MediaStore DATA column and
 * wrapping that path in a DocumentUriResolver. canHandle tests the scheme and that the file
 * exists. resolve skips both checks and uses FilerApplication's resolver, so it expects canHandle
 * to have passed and the application to be set up.
 */
package jp.norrilor.brits.android.filer.model.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.application.FilerApplication;

/**
 * Resolves a content URI whose provider reports the file's path in its data column (such as the
 * media store) to the local file.
 */
public class LocalFileResolver {

    private LocalFileResolver() {
    }

    /**
     * True when the provider gives a path and the file there exists.
     */
    public static boolean canHandle(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        // The provider is queried here and again in resolve, so the two calls can see different
        // answers if the provider changes in between.
        String path = queryPath(context.getContentResolver(), uri);
        return path != null && new File(path).exists();
    }

    /**
     * The local entry at the path the provider gives, or null.
     */
    public static FileEntry resolve(Uri uri) {
        String path = queryPath(FilerApplication.getInstance().getContentResolver(), uri);
        return path != null ? new DocumentUriResolver(new File(path)) : null;
    }

    private static String queryPath(ContentResolver resolver, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Only the first row is read, and try-with-resources closes the cursor; a null cursor or
        // an empty result gives null.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return TextUtils.isEmpty(path) ? null : path;
            }
        } catch (Exception e) {
            // The provider has no data column or refuses the query.
        }
        return null;
    }
}
