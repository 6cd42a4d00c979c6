/*
 * Lists one level of a zip archive by overriding DirectoryLoader.loadEntries. The archive file
 * itself is listed through ZipEntryFile.list with the state's encoding or the constructor's one. A
 * ZipEntryFile folder inside it is listed through listChildren. The entries are then split into
 * folders and files in two passes, and the order within each group is kept.
 */
package jp.norrilor.brits.android.filer.task;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.model.file.ZipEntryFile;

/**
 * Lists a zip archive for ZipFileListFragment: the top level when the state's folder is the
 * archive itself, else the entries of a folder inside it. Folders come first.
 */
public class ZipDirectoryLoader extends DirectoryLoader {

    private final String encoding;

    /**
     * encoding is the file-name charset used when the state names none.
     */
    public ZipDirectoryLoader(LoadListener listener, String encoding, int delayMillis) {
        // Hidden entries are always shown inside archives, because showHidden is passed as true.
        super(listener, true, delayMillis);
        this.encoding = encoding;
    }

    /**
     * Returns null when the archive cannot be read or its names do not fit the encoding.
     */
    @Override
    protected List<FileEntry> loadEntries(BrowseState state) {
        FileEntry directory = state.getDirectory();
        // Unlike the base class, there is no exists check here, only null and canRead.
        if (directory == null || !directory.canRead()) {
            return null;
        }
        List<FileEntry> entries;
        if (directory instanceof ZipEntryFile) {
            // A folder inside the archive keeps the encoding it was listed with.
            entries = directory.listChildren();
        } else {
            // For example, with a state encoding of "Shift_JIS" and a constructor encoding of
            // "UTF-8", the names are decoded as Shift_JIS. A null state encoding falls back to the
            // constructor value.
            String charset = state.getEncoding() != null ? state.getEncoding() : encoding;
            try {
                entries = ZipEntryFile.list(directory, charset, "");
            } catch (IOException | RuntimeException e) {
                Log.e("tetra", "zip list", e);
                return null;
            }
        }
        // Folders are copied first and files second, a stable split. For example, [a.txt, dir1,
        // b.txt, dir2] becomes [dir1, dir2, a.txt, b.txt].
        List<FileEntry> result = new ArrayList<>(entries.size());
        for (FileEntry entry : entries) {
            if (entry.isDirectory()) {
                result.add(entry);
            }
        }
        for (FileEntry entry : entries) {
            if (!entry.isDirectory()) {
                result.add(entry);
            }
        }
        return result;
    }
}
