/*
 * Walks files and folders as an AsyncTask, keeping file and folder counts and a byte total.
 * doInBackground goes through the given entries, and add and addChildren recurse into folders.
 * Each time a folder's children are done, the totals are published, at most once every 200 ms.
 * onPostExecute then reports the final totals, so the listener always ends on complete numbers
 * unless the task was cancelled.
 */
package jp.norrilor.brits.android.filer.task;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.List;

import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Counts files and folders and adds up their sizes, walking folders recursively. The running
 * totals are reported to the listener now and then, and once more at the end.
 */
public class FolderSizeTask extends AsyncTask<FileEntry, Long, Void> {

    public interface FolderSizeListener {
        void onProgress(int files, int folders, long totalSize);
    }

    /**
     * Milliseconds between published progress updates, measured with SystemClock.uptimeMillis.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /**
     * For example, with calculate true and a folder A holding two files and one empty subfolder,
     * the result is 2 files and 1 folder, and A itself is not counted.
     */
    private final boolean calculate;
    /**
     * May be null or replaced while the task runs; both report paths check it on the main thread.
     */
    private FolderSizeListener listener;
    private int files;
    private int folders;
    private long totalSize;
    /**
     * Starts at 0, and uptime is well past 200 ms after boot, so the first finished folder always
     * publishes.
     */
    private long lastProgress;

    /**
     * With calculate true the given folders are not counted themselves, only what they contain;
     * with false the given entries are counted. Sizes always include folder contents.
     */
    public FolderSizeTask(boolean calculate) {
        this.calculate = calculate;
    }

    public void setListener(FolderSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the walk; no more progress is reported.
     */
    public void cancel() {
        // A no-argument overload of AsyncTask.cancel(boolean). After it, publishProgress delivers
        // nothing more and onPostExecute does not run, so the final report is skipped.
        cancel(false);
    }

    @Override
    protected Void doInBackground(FileEntry... entries) {
        for (FileEntry entry : entries) {
            if (isCancelled()) {
                break;
            }
            // A given folder is expanded without being counted; everything else goes through add,
            // which counts it.
            if (calculate && entry.isDirectory()) {
                addChildren(entry);
            } else {
                add(entry);
            }
        }
        return null;
    }

    private void add(FileEntry entry) {
        if (entry.isDirectory()) {
            folders++;
            addChildren(entry);
        } else {
            files++;
            // A folder's size is never added for the folder itself, only through the files found
            // below it.
            totalSize += entry.getSize();
        }
    }

    private void addChildren(FileEntry directory) {
        List<FileEntry> children = directory.listChildren();
        // A folder that cannot be listed adds nothing and publishes no progress.
        if (children == null) {
            return;
        }
        for (FileEntry child : children) {
            if (isCancelled()) {
                return;
            }
            add(child);
        }
        // Progress is checked only after a whole folder is done, so a single large folder reports
        // nothing until it finishes.
        long now = SystemClock.uptimeMillis();
        if (now - lastProgress >= PROGRESS_INTERVAL) {
            lastProgress = now;
            // The counts are widened to long to fit the task's Long progress type.
            // onProgressUpdate narrows them back with intValue.
            publishProgress((long) files, (long) folders, totalSize);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (listener != null) {
            listener.onProgress(values[0].intValue(), values[1].intValue(), values[2]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onProgress(files, folders, totalSize);
        }
    }
}
