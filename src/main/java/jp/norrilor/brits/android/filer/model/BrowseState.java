package jp.norrilor.brits.android.filer.model;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * A place the browser shows: a folder, or a search below it when a query is set. Search results
 * and slow listings keep their loaded entries, so returning to them needs no new load.
 */
public class BrowseState {

    private final FileEntry directory;
    private final SearchQuery query;
    private String encoding;
    private List<FileEntry> entries;

    public BrowseState(FileEntry directory, SearchQuery query) {
        this.directory = directory;
        this.query = query;
    }

    public FileEntry getDirectory() {
        return directory;
    }

    /**
     * The search, or null for a plain folder.
     */
    public SearchQuery getQuery() {
        return query;
    }

    public boolean isSearch() {
        return query != null;
    }

    /**
     * Documents and archive listings are slow to read, so their entries are kept.
     */
    public boolean isCacheable() {
        return directory != null && !directory.isLocal();
    }

    public boolean canCreateFolder() {
        return !isSearch() && directory.isDirectory() && directory.canWrite();
    }

    public boolean canAddBookmark() {
        return !isSearch() && directory.isDirectory() && directory.isNavigable();
    }

    /**
     * The entries above which this location does not go: the archive when the folder is an
     * archive or lies in one, and the top of the hierarchy.
     */
    public List<FileEntry> getRoots() {
        List<FileEntry> roots = new ArrayList<>();
        FileEntry entry = directory;
        while (entry != null) {
            FileEntry parent = entry.getParent();
            if (parent == null || (entry.isArchiveEntry() && !parent.isArchiveEntry())) {
                roots.add(entry);
            }
            entry = parent;
        }
        return roots;
    }

    /**
     * File name encoding of an archive listing, or null for the default.
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public synchronized void setEntries(List<FileEntry> entries) {
        this.entries = entries == null ? null : new ArrayList<>(entries);
    }

    /**
     * A copy of the kept entries, or null when none are kept.
     */
    public synchronized List<FileEntry> getEntries() {
        return entries == null ? null : new ArrayList<>(entries);
    }

    public synchronized boolean hasEntries() {
        return entries != null;
    }

    public synchronized void clearEntries() {
        entries = null;
    }
}
