/*
 * Defines the common contract for browsable entries. Subclasses supply identity, hierarchy,
 * metadata and streams through the abstract methods, and the concrete helpers here are built only
 * from those, so they work unchanged for every kind. findChild, getParentId and isIn walk the
 * hierarchy through listChildren and getParent. The type checks pass this entry to FileUtils, and
 * toBookmark turns an entry into a Bookmark ready for BookmarkProvider.add. Flags such as
 * isNavigable, isVirtual and hasAttributes have defaults here that subclasses override, and isSame
 * depends on whatever equals the subclass defines.
 */
package jp.norrilor.brits.android.filer.model.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * One file or folder the browser can show. The kinds are DocumentUriResolver (a local file),
 * ContentUriResolver (a storage access framework document) and ZipEntryFile (an entry inside a zip
 * archive). Entries are parcelable, so they travel in bundles and intents.
 */
public abstract class FileEntry implements Parcelable, Cloneable {

    /**
     * Unique key of the entry within its kind: the absolute path for local files, the document id
     * for documents. An empty id marks an entry outside any storage.
     */
    public abstract String getId();

    public abstract String getDisplayName();

    /**
     * The folder holding this entry, or null at the top of the hierarchy.
     */
    public abstract FileEntry getParent();

    public abstract boolean isDirectory();

    /**
     * The entries directly inside this folder. The list is empty when it cannot be read.
     */
    public abstract List<FileEntry> listChildren();

    /**
     * Creates an empty file in this folder. Returns null on failure.
     */
    public abstract FileEntry createFile(String name);

    /**
     * Creates a folder in this folder. Returns null on failure.
     */
    public abstract FileEntry createDirectory(String name);

    /**
     * Deletes the entry, a folder with everything in it. Returns true on success.
     */
    public abstract boolean delete();

    /**
     * Gives the entry a new name in the same folder. This object keeps pointing at the old name.
     */
    public abstract boolean renameTo(String newName);

    public abstract boolean exists();

    public abstract long getSize();

    /**
     * Milliseconds since the epoch, or 0 when unknown.
     */
    public abstract long getLastModified();

    /**
     * MIME type from the name, the directory type for folders, or null when unknown.
     */
    public abstract String getMimeType();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    /**
     * True for entries the java.io.File API can reach.
     */
    public abstract boolean isLocal();

    /**
     * Where the entry lives: the absolute path for local files, the document URI for documents.
     */
    public abstract String getPath();

    /**
     * A URI other components can open: a file URI for local files, the document URI for documents.
     */
    public abstract Uri toUri(Context context);

    public abstract InputStream openInputStream() throws IOException;

    /**
     * Opens the entry for writing, replacing its content.
     */
    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Finds the entry with this display name directly inside this folder, or null.
     */
    public FileEntry findChild(String name) {
        // Lists the whole folder on each call and returns the first child whose name matches
        // exactly, case included; for an archive entry that means reading the archive again. name
        // must not be null, since equals is called on it.
        for (FileEntry child : listChildren()) {
            if (name.equals(child.getDisplayName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Id of the parent folder, or null at the top.
     */
    public String getParentId() {
        // Built from getParent, so a subclass that makes a new parent object on each call pays
        // that cost here too; at the top the result is null, not an empty id.
        FileEntry parent = getParent();
        return parent != null ? parent.getId() : null;
    }

    /**
     * The FileUtils category (CAT_FOLDER, CAT_IMAGE, ...).
     */
    public int getType() {
        return FileUtils.getCategory(this);
    }

    public boolean isImage() {
        return getType() == FileUtils.CAT_IMAGE;
    }

    /**
     * Names starting with a dot are hidden.
     */
    public boolean isHidden() {
        // An entry without a display name counts as visible; for example ".nomedia" is hidden and
        // "a.nomedia" is not.
        String name = getDisplayName();
        return name != null && name.startsWith(".");
    }

    /**
     * True when the entry refers to an existing item.
     */
    public boolean isValid() {
        return exists();
    }

    /**
     * True when the entry exists and can be read now.
     */
    public boolean isAccessible() {
        return exists() && canRead();
    }

    /**
     * True when browsing can reach the entry, so its folder can be opened and it can be bookmarked.
     */
    public boolean isNavigable() {
        return exists();
    }

    /**
     * True for entries that are no plain item of a file system, such as virtual documents.
     */
    public boolean isVirtual() {
        return false;
    }

    /**
     * True when read and write flags apply to the entry.
     */
    public boolean hasAttributes() {
        return true;
    }

    /**
     * True for a zip archive the viewer can open and for the entries inside one.
     */
    public boolean isArchiveEntry() {
        // Folders never count as archive entries here, because the zip test runs only for files.
        return !isDirectory() && FileUtils.isZipArchive(this);
    }

    /**
     * True for a folder outside any archive, where archives can be extracted.
     */
    public boolean isArchiveRoot() {
        return isDirectory();
    }

    /**
     * True when this entry is the given folder or lies somewhere below it.
     */
    public boolean isIn(FileEntry directory) {
        // Starts from this entry itself, so an entry counts as being in itself, and climbs by
        // getParent until the top returns null. For an entry "a/b.txt" inside x.zip the walk goes
        // b.txt, folder a/, then x.zip and on through the folders above x.zip, so an archive's
        // entries lie in every folder above the archive.
        FileEntry entry = this;
        while (entry != null) {
            if (entry.isSame(directory)) {
                return true;
            }
            entry = entry.getParent();
        }
        return false;
    }

    /**
     * True when both entries name the same item.
     */
    public boolean isSame(FileEntry other) {
        // Relies on the subclass's equals; ZipEntryFile, for instance, compares its archive and
        // path, so two separately built objects for the same entry match.
        return equals(other);
    }

    /**
     * Drops cached information, so it is read again on the next access.
     */
    public void refresh() {
    }

    /**
     * A folder bookmark for this entry, named after it.
     */
    public Bookmark toBookmark() {
        // The bookmark gets no id here; BookmarkProvider.add assigns one when it is saved. The
        // type is the folder type whatever kind of entry this is.
        Bookmark bookmark = new Bookmark();
        bookmark.setName(getDisplayName());
        bookmark.setPath(getPath());
        bookmark.setType(Bookmark.TYPE_FOLDER);
        return bookmark;
    }

    @Override
    public FileEntry clone() {
        try {
            // A shallow copy: fields that hold objects, such as a ZipEntryFile's archive, are
            // shared with the original. The catch cannot run because FileEntry implements
            // Cloneable, which is why it becomes an AssertionError.
            return (FileEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are set.
        return 0;
    }
}
