/*
 * Caches the device's StorageVolume list, filled from the StorageManager when the single instance
 * is built and again on each register call. The list is guarded by its own lock, so readers on
 * other threads see either the old list or the new one, never a half-filled one. getStorageVolumes
 * hands out copies, getStorageVolume finds a volume by UUID, and getLocationType classifies a
 * folder by comparing its path with the roots. getUsage needs only a path string, turning a
 * document URI into a local path before asking StatFs.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Knows the storage volumes of the device: the list the drawer shows, what kind of location a
 * folder is, and how much space a volume uses. register reads the volumes again after a media
 * mount, unmount or eject.
 */
public class FileChangeObserver {
    /** Location types; getLocationType returns 0 for any other folder. */
    public static final int DEVICE = 1;
    public static final int STORAGE = 2;
    public static final int SD_CARD = 3;

    /**
     * Space of a volume in bytes. used is the total less the bytes still available to the app,
     * as StatFs reports them.
     */
    public static class Usage {
        public final long total;
        public final long used;

        Usage(long total, long used) {
            this.total = total;
            this.used = used;
        }
    }

    private static FileChangeObserver instance;

    /**
     * The reference never changes; register refills it in place, so the list itself serves as the
     * lock.
     */
    private final List<StorageVolume> volumes = new ArrayList<>();

    private FileChangeObserver(Context context) {
        register(context);
    }

    public static synchronized FileChangeObserver getInstance(Context context) {
        if (instance == null) {
            // Only the application context reaches the constructor; it is used to read the volumes
            // and is not kept.
            instance = new FileChangeObserver(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the storage volumes again from the StorageManager.
     */
    public void register(Context context) {
        // Without a StorageManager the list ends empty, so lookups return null or 0 until a later
        // register succeeds.
        StorageManager manager = context.getSystemService(StorageManager.class);
        synchronized (volumes) {
            // Clearing and refilling under one lock keeps readers from seeing a partial list.
            volumes.clear();
            if (manager != null) {
                volumes.addAll(manager.getStorageVolumes());
            }
        }
    }

    /**
     * The volumes read by the last register, mounted or not.
     */
    public List<StorageVolume> getStorageVolumes() {
        synchronized (volumes) {
            // The copy is made under the lock, so callers may keep or change it without touching
            // the cache or racing a refill.
            return new ArrayList<>(volumes);
        }
    }

    /**
     * The volume with the UUID, or null. The primary volume has a null UUID, so null finds it.
     */
    public StorageVolume getStorageVolume(String uuid) {
        synchronized (volumes) {
            for (StorageVolume volume : volumes) {
                // Objects.equals matches null with null, which is how a null uuid finds the
                // primary volume.
                if (Objects.equals(uuid, volume.getUuid())) {
                    return volume;
                }
            }
        }
        return null;
    }

    /**
     * DEVICE for the file system root, STORAGE for the internal storage root, SD_CARD for the root
     * of a removable volume (a local volume directory or a document tree root), else 0.
     */
    public int getLocationType(FileEntry dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.isLocal()) {
            // A document entry counts as SD_CARD only when it has no parent, that is a tree root;
            // any folder below it gives 0.
            return dir.getParent() == null ? SD_CARD : 0;
        }
        String path = dir.getPath();
        // The comparisons are on exact path strings, with no normalising of trailing separators or
        // links.
        if ("/".equals(path)) {
            return DEVICE;
        }
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) {
            return STORAGE;
        }
        synchronized (volumes) {
            for (StorageVolume volume : volumes) {
                // getDirectory may be null, as for a volume that is not mounted, and such a volume
                // never matches.
                File directory = volume.getDirectory();
                if (volume.isRemovable() && directory != null
                        && directory.getAbsolutePath().equals(path)) {
                    return SD_CARD;
                }
            }
        }
        return 0;
    }

    /**
     * Space of the volume that holds the path (a local path or a document URI), or null when no
     * file system path is found for it.
     */
    public Usage getUsage(Context context, String path) {
        if (path.startsWith("content:")) {
            // A document of the external storage provider has a local file on its volume.
            FileEntry local = DocumentUriResolver.resolve(context, Uri.parse(path));
            // A URI the resolver cannot map to a local file has no file system path, so its usage
            // is unknown.
            if (local == null) {
                return null;
            }
            path = local.getPath();
        }
        try {
            // StatFs throws IllegalArgumentException for a path it cannot read, turned into null
            // below.
            StatFs stat = new StatFs(path);
            // Example: 64 GB total with 10 GB available gives used = 54 GB; space reserved beyond
            // what the app may use counts as used.
            return new Usage(stat.getTotalBytes(), stat.getTotalBytes() - stat.getAvailableBytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
