/*
 * Queues delete, copy, move, extract and compress requests (types 0, 1, 2, 3 and 4), each
 * described by an OperationProgress, and runs each as a Job on one daemon worker thread. Reports
 * reach the callback through a Handler on the main looper. The operations list is the only state
 * shared between threads: enqueue adds, the worker removes when an operation ends, and cancelAll
 * clears it. Every long loop therefore calls isCancelled, which only checks that its progress is
 * still listed. Failures never stop an operation; Job.fail keeps the first code and location,
 * counts the rest, and one FailureInfo is delivered per operation.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;
import jp.norrilor.brits.android.filer.service.media.MediaScanner;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * Runs file operations one after another on a single background thread. Callbacks are delivered
 * on the main thread. Failures use the FailureInfo codes: 101 a folder into itself or its own
 * sub folder, 102 a file onto itself, 103 a read or write error, 104 access denied, 105 entry
 * names that the archive's encoding cannot decode, 106 an entry path that leaves the target.
 */
public class OperationManager {

    /**
     * Receives the state of the queue. onProgress is called when an operation starts,
     * onItemProgress when its percentage changes, onOperationFinished when it ends (the failure's
     * code is 0 when nothing failed), and onCancelRequested when the queue has stopped: cancelled,
     * or emptied after the last operation.
     */
    public interface OperationCallback {
        void onProgress(OperationProgress progress);

        void onItemProgress(OperationProgress progress, int percent);

        void onOperationFinished(OperationProgress progress, FailureInfo failure);

        void onCancelRequested();
    }

    private static final String TAG = "tetra";
    private static final int BUFFER_SIZE = 8192;

    /**
     * One thread means operations run strictly in enqueue order and each Job's fields are touched
     * by one thread only; as a daemon it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "file-operation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every callback goes through this handler, so callers always receive them on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Queued and running operations; cancelAll empties it, which stops the running one. */
    private final List<OperationProgress> operations = new ArrayList<>();
    /**
     * Jobs pass this context to the media scanner and to AppPreferences.
     */
    private Context context;
    private OperationCallback callback;

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(OperationCallback callback) {
        this.callback = callback;
    }

    public boolean hasOperations() {
        synchronized (operations) {
            return !operations.isEmpty();
        }
    }

    public void enqueue(final OperationProgress progress) {
        synchronized (operations) {
            // The progress is listed before the task is submitted, so run never mistakes a fresh
            // operation for a cancelled one.
            operations.add(progress);
        }
        executor.execute(() -> run(progress));
    }

    /**
     * Drops the queued operations and stops the running one after its current file.
     */
    public void cancelAll() {
        synchronized (operations) {
            operations.clear();
        }
        // Reported at once, although the running job only notices at its next isCancelled check
        // and still delivers its own onOperationFinished afterwards.
        handler.post(() -> {
            if (callback != null) {
                callback.onCancelRequested();
            }
        });
    }

    private boolean isCancelled(OperationProgress progress) {
        synchronized (operations) {
            // Removal from the list is the only cancel signal, so one clear stops both waiting and
            // running operations.
            return !operations.contains(progress);
        }
    }

    private void run(final OperationProgress progress) {
        // An operation cleared before its turn ends silently, with no callback at all.
        if (isCancelled(progress)) {
            return;
        }
        // action starts equal to type; transfer sets it to 0 only while a moved source is being
        // deleted.
        progress.action = progress.type;
        progress.processed = 0;
        progress.total = 0;
        post(() -> callback.onProgress(progress));

        FailureInfo failure = new FailureInfo();
        Job job = new Job(progress, failure);
        try {
            job.execute();
        } catch (RuntimeException e) {
            Log.e(TAG, "operation failed", e);
            job.fail(103, null);
        }

        boolean idle;
        boolean cancelled;
        synchronized (operations) {
            // remove returns false when cancelAll already cleared the entry; cancelAll then posted
            // onCancelRequested itself, so it is not posted a second time here.
            cancelled = !operations.remove(progress);
            idle = operations.isEmpty();
        }
        post(() -> callback.onOperationFinished(progress, failure));
        // Reached when the last queued operation finishes normally, so the caller hears that the
        // queue has drained.
        if (idle && !cancelled) {
            post(() -> callback.onCancelRequested());
        }
    }

    private void post(final Runnable runnable) {
        // The null check runs on the main thread when the message is handled, so events posted
        // while no callback is set are dropped.
        handler.post(() -> {
            if (callback != null) {
                runnable.run();
            }
        });
    }

    /**
     * One operation on the worker thread.
     */
    private class Job {
        private final OperationProgress progress;
        private final FailureInfo failure;
        /**
         * Starts at -1 so the first advance always posts, even at 0 percent.
         */
        private int lastPercent = -1;

        Job(OperationProgress progress, FailureInfo failure) {
            this.progress = progress;
            this.failure = failure;
        }

        void execute() {
            // A null item list is treated as empty, so the operation finishes with no failure.
            List<FileEntry> items = progress.items != null ? progress.items : new ArrayList<>();
            switch (progress.type) {
                case 0:
                    // The whole tree is walked before anything is deleted, so percentages have a
                    // total from the start.
                    progress.total = count(items);
                    for (FileEntry item : items) {
                        if (isCancelled(progress)) {
                            return;
                        }
                        delete(item);
                        MediaScanner.scan(context, item);
                    }
                    break;
                case 1:
                case 2:
                    transfer(items, progress.type == 2);
                    break;
                case 3:
                    // Only the first item is extracted; any others are ignored.
                    if (!items.isEmpty()) {
                        extract(items.get(0));
                    }
                    break;
                case 4:
                    compress(items);
                    break;
                default:
                    fail(103, null);
                    break;
            }
        }

        /** The first failure gives the code and location; every failure is counted. */
        void fail(int code, FileEntry location) {
            // Example: a 104 on one file and then a 103 on another report code 104 with that
            // file's location and an error count of 2.
            if (failure.getErrorCount() == 0) {
                failure.setCode(code);
                failure.setLocation(location);
            }
            failure.setErrorCount(failure.getErrorCount() + 1);
        }

        private void advance(int count) {
            progress.processed += count;
            // With no total, as for an empty item list, nothing is posted and no division by zero
            // occurs.
            if (progress.total <= 0) {
                return;
            }
            // The 100L product is a long, so large counts cannot overflow int; example: 30 of 120
            // gives 25, and values past the total stop at 100.
            final int percent = (int) Math.min(100, (progress.processed * 100L) / progress.total);
            if (percent != lastPercent) {
                lastPercent = percent;
                post(() -> callback.onItemProgress(progress, percent));
            }
        }

        /** Number of entries in the items, folders and their contents included. */
        private int count(List<FileEntry> items) {
            int count = 0;
            for (FileEntry item : items) {
                count += count(item);
            }
            return count;
        }

        /** 1 for a file; 1 and its contents for a folder. */
        private int count(FileEntry item) {
            // Example: a folder holding two files and one empty sub folder counts 4.
            return item.isDirectory() ? count(item.listChildren()) + 1 : 1;
        }

        /** Fails with 103, or with 104 when the entry cannot be written. */
        private void failWrite(FileEntry entry) {
            // Not writable gives 104; otherwise the failure is put down to a read or write error,
            // 103.
            fail(entry.canWrite() ? 103 : 104, entry);
        }

        /** Fails with 104 and counts the entry as done when it cannot be read. */
        private boolean isUnreadable(FileEntry entry) {
            if (entry.canRead()) {
                return false;
            }
            fail(104, entry);
            // The whole subtree is advanced as if done, so the total can still reach 100 percent.
            advance(count(entry));
            return true;
        }

        /**
         * Fails with 103 unless the target is a folder, and with 104 unless it can be written.
         */
        private boolean isWritableFolder(FileEntry target) {
            if (target == null || !target.isDirectory()) {
                fail(103, target);
                return false;
            }
            if (!target.canWrite()) {
                fail(104, target);
                return false;
            }
            return true;
        }

        ///////////////////////////////////////////////////////
        // delete

        private boolean delete(FileEntry entry) {
            boolean ok = true;
            if (entry.isDirectory()) {
                // Children go one at a time so each counts toward progress and a cancel is seen
                // between them.
                for (FileEntry child : entry.listChildren()) {
                    if (isCancelled(progress)) {
                        return false;
                    }
                    // &= rather than && keeps deleting the remaining children after one fails.
                    ok &= delete(child);
                }
            }
            // A folder whose child failed is left in place, yet it is still advanced once to keep
            // the count aligned with count().
            ok = ok && deleteQuietly(entry);
            advance(1);
            return ok;
        }

        ///////////////////////////////////////////////////////
        // copy and move

        private void transfer(List<FileEntry> items, boolean move) {
            FileEntry target = progress.target;
            if (!isWritableFolder(target)) {
                return;
            }
            progress.total = count(items);
            for (FileEntry item : items) {
                if (isCancelled(progress)) {
                    return;
                }
                // Copying a folder into itself or any folder below it would never end, so it fails
                // with 101 and the next item is tried.
                if (item.isDirectory() && target.isIn(item)) {
                    fail(101, item);
                    continue;
                }
                FileEntry existing = target.findChild(item.getDisplayName());
                // The same entry already in the target would be copying a file onto itself, so it
                // fails with 102.
                if (existing != null && existing.isSame(item)) {
                    fail(102, item);
                    continue;
                }
                // A rename moves the whole subtree at once, so its full count is advanced here; it
                // is only tried when nothing of that name exists in the target.
                if (move && existing == null && renameLocal(item, target)) {
                    advance(count(item));
                } else if (copy(item, target) && move) {
                    // action is 0, the delete type, while the source goes, then is restored for
                    // the next item.
                    progress.action = 0;
                    deleteQuietly(item);
                    progress.action = progress.type;
                }
                MediaScanner.scan(context, item);
                // Both the old location and the entry now in the target are scanned, so moves and
                // copies are both seen by the media store.
                MediaScanner.scan(context, target.findChild(item.getDisplayName()));
            }
        }

        /** A local file moves within its file system by a rename; false when that is impossible. */
        private boolean renameLocal(FileEntry item, FileEntry target) {
            if (!item.isLocal() || !target.isLocal()) {
                return false;
            }
            File dest = new File(target.getPath(), item.getDisplayName());
            // renameTo returns false, for example across file systems, and transfer then falls
            // back to copy and delete.
            return new File(item.getPath()).renameTo(dest);
        }

        /**
         * Deletes the entry, a folder with its content, without counting it: a moved item after
         * its copy, or a replaced one.
         */
        private boolean deleteQuietly(FileEntry entry) {
            if (!entry.delete()) {
                failWrite(entry);
                return false;
            }
            return true;
        }

        /**
         * Copies the entry into the folder. Returns true when it and all its contents were
         * written, false when anything failed or was skipped.
         */
        private boolean copy(FileEntry source, FileEntry dir) {
            if (isCancelled(progress)) {
                return false;
            }
            if (isUnreadable(source)) {
                return false;
            }
            FileEntry dest = prepareDestination(dir, source.getDisplayName(), source.isDirectory());
            if (dest == null) {
                // A skipped destination counts the whole subtree as done, keeping processed in
                // step with the total.
                advance(count(source));
                return false;
            }
            // The entry itself counts once here; a folder's children are counted by their own copy
            // calls.
            advance(1);
            if (source.isDirectory()) {
                boolean ok = true;
                for (FileEntry child : source.listChildren()) {
                    // &= carries on with the remaining children after a failure but remembers it,
                    // so a move keeps its source.
                    ok &= copy(child, dest);
                }
                return ok;
            }
            try (InputStream in = source.openInputStream();
                 OutputStream out = dest.openOutputStream()) {
                if (write(in, out)) {
                    return true;
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "copy failed", e);
                fail(103, source);
                return false;
            }
            // Cancelled part way: the unfinished file goes.
            dest.delete();
            return false;
        }

        /**
         * The entry to write the name into: a new one, or on a clash (only when overwrite is set)
         * the existing folder to merge into, the existing file to write over, or with policy 1 a
         * new entry under a free name. Null means skip: a clash without overwrite, or a failure.
         */
        private FileEntry prepareDestination(FileEntry dir, String name, boolean directory) {
            FileEntry existing = dir.findChild(name);
            if (existing != null) {
                // Without overwrite a clash is a silent skip, not a failure.
                if (!progress.overwrite) {
                    return null;
                }
                if (progress.policy == 1) {
                    // The existing entry stays untouched and the new one is created beside it
                    // under a name FileUtils finds free.
                    name = FileUtils.getAvailableChildName(dir, name);
                } else if (existing.isDirectory() == directory) {
                    // Same kind: a folder is merged into, and a file is written over through its
                    // output stream.
                    return existing;
                } else {
                    // Different kind: the existing entry is removed first so one of the other kind
                    // can take its name.
                    deleteQuietly(existing);
                }
            }
            FileEntry created = directory ? dir.createDirectory(name) : dir.createFile(name);
            if (created == null) {
                failWrite(dir);
            }
            return created;
        }

        /** Returns false when cancelled part way. */
        private boolean write(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) > 0) {
                // The check comes before each chunk is written, so at most one buffer is written
                // after a cancel.
                if (isCancelled(progress)) {
                    return false;
                }
                out.write(buffer, 0, length);
            }
            return true;
        }

        ///////////////////////////////////////////////////////
        // extract

        /**
         * Extracts the archive into the target folder. Progress counts the archive's bytes read.
         */
        private void extract(FileEntry archive) {
            FileEntry target = progress.target;
            if (!isWritableFolder(target)) {
                return;
            }
            String encoding = progress.encoding;
            // No encoding on the operation falls back to the app's zip encoding preference.
            if (encoding == null || encoding.isEmpty()) {
                encoding = AppPreferences.getInstance(context).getZipEncoding();
            }
            Charset charset;
            try {
                charset = Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                // Charset.forName throws IllegalArgumentException subclasses for an illegal or
                // unsupported name, reported as 105.
                fail(105, archive);
                return;
            }
            // total is the archive size in bytes, clamped to int, matching the bytes
            // CountingInputStream counts.
            progress.total = (int) Math.min(Integer.MAX_VALUE, archive.getSize());
            try (ZipInputStream zip = new ZipInputStream(
                    new CountingInputStream(archive.openInputStream()), charset)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Checked between entries; within an entry write checks per buffer.
                    if (isCancelled(progress)) {
                        return;
                    }
                    extractEntry(zip, entry, target, archive);
                }
            } catch (IllegalArgumentException e) {
                // An entry name cannot be decoded with this charset.
                fail(105, archive);
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "extract failed", e);
                fail(103, archive);
            }
        }

        private void extractEntry(ZipInputStream zip, ZipEntry entry, FileEntry target,
                FileEntry archive) throws IOException {
            // Backslashes become slashes so archives that use them split into folders and meet the
            // path checks below.
            String name = entry.getName().replace('\\', '/');
            // An absolute or relative path segment would leave the target, so the entry is skipped
            // with 106 and extraction goes on.
            if (name.startsWith("/") || FileUtils.hasRelativePathSegment(name)) {
                fail(106, archive);
                return;
            }
            String[] segments = name.split("/");
            FileEntry dir = target;
            // Example: "a/b/c.txt" splits into three segments, so folders a and b are walked or
            // made and c.txt is the file; for the folder entry "a/b/" split drops the trailing
            // empty string, giving two folders.
            int last = entry.isDirectory() ? segments.length : segments.length - 1;
            for (int i = 0; i < last && dir != null; i++) {
                // Empty segments, as in "a//b", are skipped rather than made into nameless
                // folders.
                if (!segments[i].isEmpty()) {
                    dir = folderFor(dir, segments[i]);
                }
            }
            // A folder in the way that could not be made stops this entry; a folder entry is
            // finished once its folders exist.
            if (dir == null || entry.isDirectory()) {
                return;
            }
            FileEntry dest = prepareDestination(dir, segments[segments.length - 1], false);
            if (dest == null) {
                return;
            }
            try (OutputStream out = dest.openOutputStream()) {
                write(zip, out);
            }
        }

        /** The sub folder of that name, created when missing; null when a file is in the way. */
        private FileEntry folderFor(FileEntry dir, String name) {
            FileEntry child = dir.findChild(name);
            // A file in the way goes to prepareDestination: it is skipped without overwrite,
            // replaced by the folder under overwrite, or a folder is made under a free name with
            // policy 1.
            return child != null && child.isDirectory() ? child : prepareDestination(dir, name, true);
        }

        /** Counts the bytes read from the archive as progress. */
        private class CountingInputStream extends FilterInputStream {
            CountingInputStream(InputStream in) {
                super(in);
            }

            @Override
            public int read() throws IOException {
                int b = super.read();
                // -1 marks the end of the stream and is not counted.
                if (b >= 0) {
                    advance(1);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) {
                    advance(n);
                }
                return n;
            }
        }

        ///////////////////////////////////////////////////////
        // compress

        /**
         * Writes the items into the target zip file, with paths relative to the items' folder.
         * With policy 1 an existing archive stays and the new one takes a free name beside it.
         * A cancelled or broken archive is deleted.
         */
        private void compress(List<FileEntry> items) {
            FileEntry target = progress.target;
            if (target == null) {
                fail(103, null);
                return;
            }
            if (!target.canWrite()) {
                fail(104, target);
                return;
            }
            // The archive for a new name was created empty before the operation was queued.
            if (progress.policy == 1 && target.getSize() > 0) {
                // The new archive goes into the same folder as the existing one, under a free
                // name.
                FileEntry dir = target.getParent();
                target = prepareDestination(dir, FileUtils.getAvailableChildName(dir, target.getDisplayName()), false);
                if (target == null) {
                    return;
                }
            }
            progress.total = count(items);
            // Compressing always uses the app's zip encoding preference; the operation's encoding
            // is read only for extraction.
            Charset charset = Charset.forName(AppPreferences.getInstance(context).getZipEncoding());
            boolean completed = true;
            try (ZipOutputStream zip = new ZipOutputStream(target.openOutputStream(), charset)) {
                for (FileEntry item : items) {
                    // Each item's own name starts its entry paths, which makes the paths relative
                    // to the items' folder.
                    if (!addToZip(zip, item, item.getDisplayName(), target)) {
                        completed = false;
                        break;
                    }
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "compress failed", e);
                fail(103, target);
                completed = false;
            }
            if (!completed) {
                // Here target is the archive actually being written, which with policy 1 may be
                // the newly named one.
                target.delete();
            }
            MediaScanner.scan(context, target);
        }

        /** Returns false only when cancelled. The zip file itself is never added. */
        private boolean addToZip(ZipOutputStream zip, FileEntry entry, String path, FileEntry target)
                throws IOException {
            if (isCancelled(progress)) {
                return false;
            }
            // The archive being written can lie inside a compressed folder; it is skipped but
            // counted so progress stays aligned.
            if (entry.isSame(target)) {
                advance(1);
                return true;
            }
            // An unreadable entry is recorded as 104 and skipped, but compression goes on.
            if (isUnreadable(entry)) {
                return true;
            }
            if (entry.isDirectory()) {
                // A trailing slash marks a folder entry in a zip, and folder entries have no data.
                ZipEntry zipEntry = new ZipEntry(path + "/");
                zipEntry.setTime(entry.getLastModified());
                zip.putNextEntry(zipEntry);
                zip.closeEntry();
                advance(1);
                for (FileEntry child : entry.listChildren()) {
                    if (!addToZip(zip, child, path + "/" + child.getDisplayName(), target)) {
                        return false;
                    }
                }
                return true;
            }
            ZipEntry zipEntry = new ZipEntry(path);
            zipEntry.setTime(entry.getLastModified());
            zip.putNextEntry(zipEntry);
            boolean completed;
            try (InputStream in = entry.openInputStream()) {
                // completed is false when cancelled part way; the entry is still closed so the
                // stream stays consistent until the archive is deleted.
                completed = write(in, zip);
            }
            zip.closeEntry();
            advance(1);
            return completed;
        }
    }
}
