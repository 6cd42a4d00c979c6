/*
 * Builds file-list comparators from a numeric sort key and a direction. create wraps a key
 * comparator chosen by keyComparator in a comparator that puts folders first, breaks ties by name
 * and applies the direction last. defaultOrderFor gives the direction a key should start with, so
 * callers pair it with create when the user picks a new key.
 */
package jp.norrilor.brits.android.filer.service.sort;

import java.util.Comparator;

import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * Sort orders for file lists. Keys: 10 name, 20 date, 30 size, 40 type (extension); order 1
 * ascending, -1 descending. Folders always come before files, and equal keys fall back to the
 * name.
 */
public class FileComparators {

    private FileComparators() {
    }

    public static Comparator<FileEntry> create(int sortKey, final int sortOrder) {
        final Comparator<FileEntry> byKey = keyComparator(sortKey);
        return new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry a, FileEntry b) {
                // This runs before the direction is applied, so folders stay ahead of files in
                // descending order too.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                int result = byKey.compare(a, b);
                if (result == 0) {
                    result = compareNames(a, b);
                }
                // The negation covers the name tie-break as well. For example, two files with the
                // same date sorted descending come out Z to A.
                return sortOrder < 0 ? -result : result;
            }
        };
    }

    /**
     * The order a key starts with when chosen: newest and largest first, names and types A to Z.
     */
    public static int defaultOrderFor(int sortKey) {
        // For example, key 20 gives -1 (newest first) and key 10 or 40 gives 1.
        return (sortKey == 20 || sortKey == 30) ? -1 : 1;
    }

    private static Comparator<FileEntry> keyComparator(int sortKey) {
        switch (sortKey) {
            case 20:
                return (a, b) -> Long.compare(a.getLastModified(), b.getLastModified());
            case 30:
                return (a, b) -> Long.compare(a.getSize(), b.getSize());
            case 40:
                // String.compareTo is case-sensitive, unlike the name comparison, so extensions
                // that differ only in case are ordered by character code.
                return (a, b) -> FileUtils.getExtension(a.getDisplayName())
                        .compareTo(FileUtils.getExtension(b.getDisplayName()));
            case 10:
            // Key 10 and any unknown key sort by name.
            default:
                return FileComparators::compareNames;
        }
    }

    private static int compareNames(FileEntry a, FileEntry b) {
        // Case-insensitive, so "a.txt" and "A.txt" compare equal here. Both files are folders or
        // both are files at this point.
        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
    }
}
