package jp.norrilor.brits.android.filer.model;

import android.net.Uri;

import java.io.File;

import jp.norrilor.brits.android.filer.model.file.ContentUriResolver;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * One drawer item: a saved folder bookmark, a storage volume or a fixed menu item. A folder is
 * kept as its path: an absolute path for local folders, a document URI for documents.
 */
public class Bookmark implements Cloneable {

    /** Type of a folder bookmark. */
    public static final int TYPE_FOLDER = 20;

    private long id;
    private String name;
    private String path;
    private int type;
    private String volumeId;

    /**
     * A bookmark of the location's folder. Its id is 0 until it is saved.
     */
    public static Bookmark fromLocation(BrowseState location) {
        return location.getDirectory().toBookmark();
    }

    /**
     * Opens the bookmarked folder.
     */
    public BrowseState getBrowseState() {
        FileEntry directory;
        if (path.startsWith("content:")) {
            directory = ContentUriResolver.resolve(Uri.parse(path));
        } else {
            directory = new DocumentUriResolver(new File(path));
        }
        return new BrowseState(directory, null);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    @Override
    public Bookmark clone() {
        try {
            return (Bookmark) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
