/*
 * Static helpers that sort FileEntry objects into integer categories by MIME type, map those
 * categories to colour and icon resources, format byte counts as text, and handle file names.
 * getCategory feeds getCategoryColor, getAvatarIcon, getFileIcon and isZipArchive. getExtension
 * and stripExtension feed getMimeType, copyToTempFile and the collision-free naming in
 * getAvailableChildName, which calls generateUniqueName. Other helpers copy an entry into the app
 * cache, check a directory's access, choose a display title and detect "." or ".." path segments.
 * The class holds only constants, so calls need no order.
 */
package jp.norrilor.brits.android.filer.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * File utility methods
 */
public class FileUtils {

    // Categories
    public static final int CAT_UNKNOWN = 0;
    /**
     * CAT_UNKNOWN is 0 and CAT_FOLDER is 1, and file categories step by ten. Values are only
     * compared for equality here, so a new category just needs a distinct value.
     */
    public static final int CAT_FOLDER = 1;
    public static final int CAT_TEXT = 10;
    public static final int CAT_AUDIO = 20;
    public static final int CAT_IMAGE = 30;
    public static final int CAT_MOVIE = 40;
    public static final int CAT_PDF = 50;
    public static final int CAT_ZIP = 60;
    public static final int CAT_APK = 70;
    public static final int CAT_DOC = 80;
    public static final int CAT_XLS = 90;
    public static final int CAT_PPT = 100;

    /** カレントディレクトリセグメント */
    private static final String CURRENT_DIR_SEGMENT =
            File.separator + "." + File.separator;
    /** 親ディレクトリセグメント */
    private static final String PARENT_DIR_SEGMENT =
            File.separator + ".." + File.separator;

    @ColorRes
    public static int getCategoryColor(
            int category) {
        int color;
        // The default comes first, but any category without a case, including folder, text, zip
        // and unknown, gets R.color.file.
        switch (category) {
            default:
                color = R.color.file;
                break;
            case CAT_AUDIO:
                color = R.color.file_audio;
                break;
            case CAT_IMAGE:
                color = R.color.file_image;
                break;
            case CAT_MOVIE:
                color = R.color.file_movie;
                break;
            case CAT_PDF:
                color = R.color.file_pdf;
                break;
            case CAT_XLS:
                color = R.color.file_xls;
                break;
            case CAT_DOC:
                color = R.color.file_doc;
                break;
            case CAT_PPT:
                color = R.color.file_ppt;
                break;
            case CAT_APK:
                color = R.color.file_app;
                break;
        }

        return color;
    }

    /**
     * A null entry and a MIME-less file are CAT_UNKNOWN, and directories are classed before their
     * MIME type is read. Prefix checks run first, then exact types, then Office families. For
     * example, "application/vnd.openxmlformats-officedocument.wordprocessingml.document" gives
     * CAT_DOC.
     */
    public static int getCategory(FileEntry file) {
        if (file == null) {
            return CAT_UNKNOWN;
        }
        if (file.isDirectory()) {
            return CAT_FOLDER;
        }
        String mimeType = file.getMimeType();
        if (mimeType == null) {
            return CAT_UNKNOWN;
        }
        // Lowercasing with a fixed locale keeps the checks below case-insensitive whatever the
        // device language; "Image/PNG" becomes "image/png", which gives CAT_IMAGE.
        mimeType = mimeType.toLowerCase(Locale.US);

        if (mimeType.startsWith("image")) {
            return CAT_IMAGE;
        }
        if (mimeType.startsWith("text")) {
            return CAT_TEXT;
        }
        if (mimeType.startsWith("audio")) {
            return CAT_AUDIO;
        }
        if (mimeType.startsWith("video")) {
            return CAT_MOVIE;
        }
        if (mimeType.equalsIgnoreCase("application/pdf")) {
            return CAT_PDF;
        }
        if (mimeType.equalsIgnoreCase("application/zip")) {
            return CAT_ZIP;
        }
        if (mimeType.equalsIgnoreCase("application/vnd.android.package-archive")) {
            return CAT_APK;
        }
        if (mimeType.equalsIgnoreCase("application/msword")
                || mimeType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")) {
            return CAT_DOC;
        }
        if (mimeType.equalsIgnoreCase("application/vnd.ms-excel")
                || mimeType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")) {
            return CAT_XLS;
        }
        if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                || mimeType.startsWith("application/vnd.openxmlformats-officedocument.presentationml")) {
            return CAT_PPT;
        }
        return CAT_UNKNOWN;
    }

    /**
     * Returns null when the temp file cannot be created or the copy fails. An IOException is
     * logged, and a partly written file is deleted.
     */
    public static File copyToTempFile(Context context, FileEntry fileEntry) {
        File tempFile = null;
        try {
            String ext = getExtension(fileEntry.getDisplayName());
            // createTempFile puts a generated number between prefix and suffix. "Report.PDF" has
            // the extension "pdf", giving a cache file named like the package name, "{", a number,
            // then "}.pdf". With no extension the suffix is "}.tmp". The caller owns the returned
            // file and must delete it.
            tempFile = File.createTempFile(context.getPackageName() + '{',
                    TextUtils.isEmpty(ext) ? "}.tmp" : "}." + ext,
                    context.getCacheDir());

            // Both streams are closed on every path before the outer catch deletes the partly
            // written file.
            try (InputStream ins = fileEntry.openInputStream();
                 OutputStream ous = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int length;
                // read returns -1 at end of stream; a zero-length read just writes nothing and the
                // loop continues.
                while ((length = ins.read(buffer)) >= 0) {
                    ous.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            Log.e("tetra", "Failed to create temp file", e);
            if (tempFile != null) {
                tempFile.delete();
            }
            return null;
        }
        return tempFile;
    }

    /**
     * Always in whole KB, rounded down, except that any size from 1 to 1023 shows as "1 KB". For
     * example, 1536 gives "1 KB" and 1048576 gives "1,024 KB".
     */
    public static String formatSize(long size) {
        if (size == 0) {
            return "0 KB";
        }

        if (size >= 1024) {
            return String.format(Locale.getDefault(), "%,d KB", size / 1024);
        } else {
            return "1 KB";
        }
    }

    /**
     * Below 1024 the exact byte count is shown with the localized word for bytes; above that, two
     * decimals. 0x100000 is 1 MiB and 0x40000000 is 1 GiB, so 1536 gives "1.50 KB" and 5242880
     * gives "5.00 MB".
     */
    public static String formatSizeLocalized(long size, Context context) {
        String bytes = (context != null) ? context.getString(R.string.bytes) : "Bytes";
        if (size < 1024) {
            return String.format(Locale.getDefault(), "%d %s", size, bytes);
        }
        // 1024byte=1KByte
        float s = size;
        if (s < 0x100000) {
            // 1024*1024byte=1MByte
            return String.format(Locale.getDefault(), "%.2f KB", s / 1024);
        }
        if (s < 0x40000000) {
            return String.format(Locale.getDefault(), "%.2f MB", s / 1024 / 1024);
        }
        return String.format(Locale.getDefault(), "%.2f GB", s / 1024 / 1024 / 1024);
    }

    /**
     * Below 1024 the label already shows exact bytes and is returned alone. Otherwise the exact
     * count is appended: 1536 with suffix " " gives "1.50 KB (1,536 Bytes)".
     */
    public static String formatSizeWithSuffix(long size, Context context, String suffix) {
        String label = formatSizeLocalized(size, context);

        if (size < 1024) {
            return label;
        }

        String bytes = (context != null) ? context.getString(R.string.bytes) : "Bytes";

        return String.format(Locale.getDefault(), "%s%s(%,d %s)", label, suffix, size, bytes);
    }

    /**
     * The lookup uses the lowercase extension from getExtension, so "A.JPG" and "a.jpg" give the
     * same result.
     */
    public static String getMimeType(String name) {
        String extType = getExtension(name);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extType);
    }

    // Get a new available name for the File instance
    public static String getAvailableChildName(FileEntry fileEntry, String newName) {
        // If no child has that name, newName is returned unchanged. Otherwise a directory keeps
        // its whole name as the base, and a file is split into base and extension; "photo.jpg"
        // gives base "photo" and extension "jpg".
        FileEntry targetEntry = fileEntry.findChild(newName);
        if (targetEntry == null) {
            return newName;
        }

        String oldName;
        String ext;
        if (targetEntry.isDirectory()) {
            oldName = targetEntry.getDisplayName();
            ext = null;
        } else {
            oldName = stripExtension(targetEntry.getDisplayName());
            ext = getExtension(targetEntry.getDisplayName());
        }
        return generateUniqueName(fileEntry, oldName, ext);
    }

    /**
     * Collects every sibling name that starts with oldName, then tries "oldName (1)", "(2)", and
     * so on, adding the extension, until one is not taken. With photo.jpg and "photo (1).jpg"
     * present, "(1)" is taken and "photo (2).jpg" is returned.
     */
    private static String generateUniqueName(
            FileEntry parent, String oldName, String extension) {
        String targetName;

        if (parent == null) {
            return null;
        }
        List<FileEntry> allItems = parent.listChildren();
        Set<String> names = new HashSet<>(allItems.size());
        for (FileEntry items : allItems) {
            String name = items.getDisplayName();
            if (name.startsWith(oldName)) {
                names.add(name);
            }
        }

        int count = 1;
        do {
            targetName = String.format(Locale.getDefault(), "%s (%d)", oldName, count++);

            if (!TextUtils.isEmpty(extension)) {
                targetName = targetName + '.' + extension;
            }
        } while (names.contains(targetName));

        // The candidate is checked again against the folder; if a child still has that name, the
        // listing is rebuilt and the search starts over.
        FileEntry targetEntry = parent.findChild(targetName);
        if (targetEntry != null) {
            // Something is wrong?
            return generateUniqueName(parent, oldName, extension);
        }
        return targetName;
    }

    /**
     * Null is ignored. If the immediate delete fails, the file is deleted when the VM exits, and
     * no failure is reported to the caller.
     */
    public static void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    @DrawableRes
    public static int getAvatarIcon(int category) {
        // PDF shares the generic file avatar and DOC shares the text avatar; every unlisted
        // category falls to the generic file avatar.
        return switch (category) {
            case CAT_FOLDER -> R.drawable.ic_avatar_folder;
            case CAT_TEXT -> R.drawable.ic_avatar_text;
            case CAT_AUDIO -> R.drawable.ic_avatar_audio;
            case CAT_IMAGE -> R.drawable.ic_avatar_image;
            case CAT_MOVIE -> R.drawable.ic_avatar_video;
            case CAT_PDF -> R.drawable.ic_avatar_file;
            case CAT_ZIP -> R.drawable.ic_avatar_zip;
            case CAT_APK -> R.drawable.ic_avatar_apk;
            case CAT_DOC -> R.drawable.ic_avatar_text;
            case CAT_XLS -> R.drawable.ic_avatar_xls;
            case CAT_PPT -> R.drawable.ic_avatar_ppt;
            default -> R.drawable.ic_avatar_file;// unknown
        };
    }

    public static String getDisplayTitle(Context context, FileEntry file) {
        // file.getId() must be non-null. The internal-storage root shows a localized label; any
        // other root without a name shows the device model.
        if (file.getId().equals(DocumentUriResolver.getInternalStorageId())) {
            return context.getString(R.string.internal_storage);
        } else {
            String label = file.getDisplayName();
            if (TextUtils.isEmpty(label) && file.getParent() == null) {
                label = Build.MODEL;
            }
            return label;
        }
    }

    public static String getFileMimeType(File file) {
        return getMimeType(file.getName());
    }

    public static String getExtension(String path) {
        // Uses the last dot. No dot, a leading dot or a trailing dot gives "": "archive.tar.gz"
        // gives "gz", ".profile" gives "" and "a." gives "". path must be non-null.
        int pos = path.lastIndexOf(".");
        return (pos <= 0 || pos >= path.length() - 1)
                ? ""
                : path.substring(pos + 1).toLowerCase(Locale.getDefault());
    }

    @DrawableRes
    public static int getFileIcon(int category) {
        int icon;
        // default falls through to the CAT_UNKNOWN case, so any unlisted value gets the generic
        // file icon.
        switch (category) {
            case CAT_FOLDER:
                icon = R.drawable.file_folder;
                break;
            default:
            case CAT_UNKNOWN:
                icon = R.drawable.file;
                break;
            case CAT_AUDIO:
                icon = R.drawable.file_audio;
                break;
            case CAT_IMAGE:
                icon = R.drawable.file_picture;
                break;
            case CAT_MOVIE:
                icon = R.drawable.file_video;
                break;
            case CAT_PDF:
                icon = R.drawable.file_pdf;
                break;
            case CAT_ZIP:
                icon = R.drawable.file_zip;
                break;
            case CAT_APK:
                icon = R.drawable.file_apk;
                break;
            case CAT_DOC:
                icon = R.drawable.file_doc;
                break;
            case CAT_TEXT:
                icon = R.drawable.file_text;
                break;
            case CAT_XLS:
                icon = R.drawable.file_xls;
                break;
            case CAT_PPT:
                icon = R.drawable.file_ppt;
                break;
        }
        return icon;
    }

    public static String stripExtension(String name) {
        // A dot at index 0 is not treated as an extension, so ".profile" is returned whole, and
        // "a.b.c" becomes "a.b".
        int pos = name.lastIndexOf(".");
        return pos > 0 ? name.substring(0, pos) : name;
    }

    /**
     * FileEntry の情報を見て完全にアクセス可能なことを確認
     * @param entry 確認対象
     */
    public static boolean isFullyAccessible(@Nullable FileEntry entry) {
        // True only for an existing directory that is both readable and writable; regular files
        // always give false.
        if (entry == null) {
            return false;
        }
        if (!entry.exists()) {
            return false;
        }
        if (!entry.isDirectory()) {
            return false;
        }
        if (!entry.canRead()) {
            return false;
        }
        return entry.canWrite();
    }

    /**
     * zipファイルかどうかを判定する.
     * 
     * @param entry 判定するFileEntry情報
     * @return zipファイルの場合はtrue,それ以外はfalse
     */
    public static boolean isZipArchive(@Nullable FileEntry entry) {
        if (entry == null) {
            return false;
        }
        
        // Only the exact MIME type "application/zip" counts, and a directory is always classed as
        // a folder.
        int category = getCategory(entry);
        if (category == CAT_ZIP) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * 「カレント・ディレクトリ」もしくは「親ディレクトリ」が含まれているかどうかを調べる.
	 * 
	 * @param path 判定対象の文字列
	 * @return 「カレント・ディレクトリ」もしくは「親ディレクトリ」が含まれている場合はtrue, それ以外はfalse.
	 */
    public static boolean hasRelativePathSegment(String path) {
        // Wrapping the path in separators lets a segment match at the start or end: "../a" becomes
        // "/../a/", which matches, while "a/..b" does not match.
        String tmpVal = File.separator + path + File.separator;
        return tmpVal.contains(CURRENT_DIR_SEGMENT) || tmpVal.contains(PARENT_DIR_SEGMENT);
    }
}
