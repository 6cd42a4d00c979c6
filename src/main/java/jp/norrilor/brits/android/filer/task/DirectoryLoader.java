/*
 * Runs one listing of a BrowseState as an AsyncTask. doInBackground waits for the optional delay
 * and then picks a source: entries the state already holds, a recursive search, or the loadEntries
 * folder read, which subclasses override. It records whether it searched and how many entries
 * matched. onPostExecute or onCancelled then reports to the LoadListener on the main thread. A
 * search always ends with onSearchFinished, even when the task was cancelled.
 */
package jp.norrilor.brits.android.filer.task;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.SearchQuery;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Reads the entries of a BrowseState off the main thread: the entries it keeps, else the folder's
 * children, or for a search the matching entries in the folder and all its subfolders. The
 * listener hears of the result on the main thread unless the task was aborted.
 */
public class DirectoryLoader extends AsyncTask<BrowseState, Void, List<FileEntry>> {

    public interface LoadListener {
        void onLoadFinished(DirectoryLoader task, List<FileEntry> result);

        void onSearchFinished(int matches, boolean canceled, boolean stopped);
    }

    /**
     * A search stops once it has found this many entries.
     */
    private static final int MAX_SEARCH_RESULTS = 1000;

    /**
     * Called on the main thread only, from onPostExecute and onCancelled.
     */
    private final LoadListener listener;
    private final boolean showHidden;
    /**
     * Delays the read in the background so the refresh spinner can show first; 0 or less skips the
     * wait.
     */
    private final int delayMillis;
    /**
     * Opaque to this class. BaseFileListFragment stores a ScrollState here and reads it back when
     * the load finishes.
     */
    private Object tag;
    /**
     * Set only on the search path. A search answered from entries the state already holds leaves
     * it false, so no onSearchFinished follows.
     */
    private boolean search;
    /**
     * Set once the result limit is hit, so every level of the recursive search unwinds.
     */
    private boolean stopped;
    private int matches;

    public DirectoryLoader(LoadListener listener, boolean showHidden, int delayMillis) {
        this.listener = listener;
        this.showHidden = showHidden;
        this.delayMillis = delayMillis;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Cancels the load; onLoadFinished is then not called.
     */
    public void abort() {
        // With false, a running read is not interrupted. It ends at its next isCancelled check,
        // and then onCancelled runs instead of onPostExecute.
        cancel(false);
    }

    @Override
    protected List<FileEntry> doInBackground(BrowseState... params) {
        BrowseState state = params[0];
        if (delayMillis > 0) {
            SystemClock.sleep(delayMillis);
        }
        // Checked after the sleep, so a task aborted during the delay does no file access.
        if (isCancelled()) {
            return null;
        }
        List<FileEntry> kept = state.getEntries();
        if (kept != null) {
            // Entries the state already holds are returned as they are, with no hidden-file
            // filter.
            return kept;
        }
        if (state.isSearch()) {
            search = true;
            List<FileEntry> result = new ArrayList<>();
            search(state.getDirectory(), state.getQuery(), result);
            matches = result.size();
            return result;
        }
        return loadEntries(state);
    }

    /**
     * The children of the state's folder without hidden ones (unless shown), or null when the
     * folder cannot be read.
     */
    protected List<FileEntry> loadEntries(BrowseState state) {
        FileEntry directory = state.getDirectory();
        if (directory == null || !directory.exists() || !directory.canRead()) {
            return null;
        }
        List<FileEntry> result = new ArrayList<>();
        // The read happens before any filtering, so every child is listed and hidden ones are then
        // dropped one by one.
        for (FileEntry child : directory.listChildren()) {
            if (showHidden || !child.isHidden()) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Adds the matches in directory and, depth first, in its subfolders. Hidden entries are
     * skipped, with their contents, unless shown.
     */
    private void search(FileEntry directory, SearchQuery query, List<FileEntry> result) {
        for (FileEntry child : directory.listChildren()) {
            // Checked on every child, so a cancel or the result limit stops the walk within one
            // entry.
            if (isCancelled() || stopped) {
                return;
            }
            if (!showHidden && child.isHidden()) {
                continue;
            }
            // A folder that matches is added and then searched as well, so both it and matching
            // entries inside it appear.
            if (query.matches(child)) {
                // The limit is checked only when another match turns up. Exactly 1000 matches with
                // none after them ends normally, without stopped.
                if (result.size() >= MAX_SEARCH_RESULTS) {
                    stopped = true;
                    return;
                }
                result.add(child);
            }
            // Depth first: each subfolder is finished before the next sibling is looked at.
            if (child.isDirectory()) {
                search(child, query, result);
            }
        }
    }

    @Override
    protected void onPostExecute(List<FileEntry> result) {
        listener.onLoadFinished(this, result);
        if (search) {
            // canceled is false here because onPostExecute runs only for a task that was not
            // cancelled.
            listener.onSearchFinished(matches, false, stopped);
        }
    }

    @Override
    protected void onCancelled(List<FileEntry> result) {
        if (search) {
            // The count comes from the partial result handed over after the cancel, because
            // matches is set only when doInBackground finishes the search.
            listener.onSearchFinished(result != null ? result.size() : 0, true, stopped);
        }
    }
}
