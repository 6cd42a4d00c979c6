/*
 * Models an entry inside a zip archive by holding the archive's FileEntry, the charset name for
 * entry names, the entry's path, and the size and time seen when it was listed. Every read streams
 * the archive from the start through ZipInputStream: list scans all entries to build one folder
 * level, and openInputStream scans until the path matches. Parent folders are rebuilt from the
 * path with zero size and time. Identity and parcels carry the archive so an entry can be rebuilt
 * elsewhere, and all write operations refuse.
 */
package jp.norrilor.brits.android.filer.model.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * A file or folder inside a zip archive, read only. The path is relative to the archive and ends
 * with "/" for folders; folders that have no entry of their own are implied by their contents.
 * Top-level entries have the archive as their parent.
 */
public class ZipEntryFile extends FileEntry {

    public static final Parcelable.Creator<ZipEntryFile> CREATOR =
            new Parcelable.Creator<ZipEntryFile>() {
                @Override
                public ZipEntryFile createFromParcel(Parcel parcel) {
                    // Reads the fields in the order writeToParcel writes them: archive, encoding,
                    // path, size, time. Java evaluates constructor arguments left to right, which
                    // keeps the two readString and two readLong calls in that order.
                    FileEntry archive = parcel.readParcelable(FileEntry.class.getClassLoader());
                    return new ZipEntryFile(archive, parcel.readString(), parcel.readString(),
                            parcel.readLong(), parcel.readLong());
                }

                @Override
                public ZipEntryFile[] newArray(int size) {
                    return new ZipEntryFile[size];
                }
            };

    /**
     * The containing archive; identity, existence, readability, path and URI are all derived from
     * it.
     */
    private final FileEntry archive;
    /**
     * May be null or empty, which toCharset maps to UTF-8.
     */
    private final String encoding;
    /**
     * Full path inside the archive, with a trailing slash only for folders.
     */
    private final String path;
    /**
     * Values from the listing; 0 when the archive did not record them or the folder is only
     * implied.
     */
    private final long size;
    private final long lastModified;

    private ZipEntryFile(FileEntry archive, String encoding, String path, long size, long lastModified) {
        this.archive = archive;
        this.encoding = encoding;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Lists the entries directly inside the folder at dirPath ("" for the top) of the archive,
     * with names read in the given encoding (null for UTF-8). Throws when the archive cannot be
     * read or a name does not fit the encoding.
     */
    public static List<FileEntry> list(FileEntry archive, String encoding, String dirPath) throws IOException {
        // LinkedHashMap keeps the archive's order of first appearance and merges duplicates: a
        // later put for the same key replaces the value but keeps its position.
        Map<String, ZipEntryFile> children = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(archive.openInputStream(), toCharset(encoding))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Skips entries outside the folder and the folder's own entry; with dirPath ""
                // every non-empty name passes.
                if (!name.startsWith(dirPath) || name.length() == dirPath.length()) {
                    continue;
                }
                // Example with dirPath "a/": "a/b/c.txt" has its slash at 3, before the last
                // character, so it yields the implied folder "a/b/"; "a/b/" has its slash as the
                // last character and is taken as a direct child; "a/d.txt" has no further slash.
                int slash = name.indexOf('/', dirPath.length());
                if (slash >= 0 && slash < name.length() - 1) {
                    // A deeper entry implies the folder it lies in.
                    String folder = name.substring(0, slash + 1);
                    // An implied folder never replaces one already present, so a real folder entry
                    // seen first keeps its size and time, while a real entry seen later overwrites
                    // the implied one.
                    if (!children.containsKey(folder)) {
                        children.put(folder, new ZipEntryFile(archive, encoding, folder, 0, 0));
                    }
                } else {
                    // ZipEntry reports -1 for an unknown size or time, which is stored as 0.
                    children.put(name, new ZipEntryFile(archive, encoding, name,
                            Math.max(entry.getSize(), 0), Math.max(entry.getTime(), 0)));
                }
            }
        } catch (IllegalArgumentException e) {
            // A name the charset cannot decode comes out of ZipInputStream as an
            // IllegalArgumentException; rethrowing it as an IOException lets listChildren treat it
            // like any other read failure.
            throw new ZipException("Malformed entry name: " + e.getMessage());
        }
        return new ArrayList<FileEntry>(children.values());
    }

    private static Charset toCharset(String encoding) {
        // Charset.forName throws an IllegalArgumentException subclass for an unknown or
        // unsupported name; inside list that becomes a ZipException.
        return TextUtils.isEmpty(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public String getId() {
        // Example: an archive id /sdcard/x.zip and the path a/b.txt give /sdcard/x.zip!/a/b.txt.
        return archive.getId() + "!/" + path;
    }

    @Override
    public String getDisplayName() {
        // Drops a folder's trailing slash before taking the last segment: "a/b/" gives "b", and
        // "c.txt" gives "c.txt".
        String name = isDirectory() ? path.substring(0, path.length() - 1) : path;
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    public FileEntry getParent() {
        // Example: "a/b/c.txt" gives the folder "a/b/"; "a/" and "c.txt" have no slash once
        // trimmed, so their parent is the archive. The new folder object has size and time 0 even
        // when the archive holds a folder entry with real values.
        String trimmed = isDirectory() ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        if (slash < 0) {
            return archive;
        }
        return new ZipEntryFile(archive, encoding, trimmed.substring(0, slash + 1), 0, 0);
    }

    @Override
    public boolean isDirectory() {
        return path.endsWith("/");
    }

    @Override
    public List<FileEntry> listChildren() {
        try {
            // Each call reads the archive anew; a read failure shows as an empty folder, the same
            // as a folder with no children.
            return list(archive, encoding, path);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public FileEntry createFile(String name) {
        return null;
    }

    @Override
    public FileEntry createDirectory(String name) {
        return null;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean renameTo(String newName) {
        return false;
    }

    @Override
    public boolean exists() {
        // An entry is taken to exist while its archive does; the entry itself is not looked up.
        return archive.exists();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getMimeType() {
        return isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : FileUtils.getMimeType(path);
    }

    @Override
    public boolean canRead() {
        return archive.canRead();
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return false;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public boolean hasAttributes() {
        return false;
    }

    @Override
    public boolean isArchiveEntry() {
        return true;
    }

    @Override
    public boolean isArchiveRoot() {
        return false;
    }

    /**
     * The archive's path followed by "!/" and the entry's path.
     */
    @Override
    public String getPath() {
        return archive.getPath() + "!/" + path;
    }

    /**
     * The archive's URI with the entry's path as fragment.
     */
    @Override
    public Uri toUri(Context context) {
        // Components that open this URI reach the archive; the entry path travels only in the
        // fragment, which the builder stores encoded.
        return archive.toUri(context).buildUpon().fragment(path).build();
    }

    /**
     * A stream of the entry's content. Closing it closes the archive.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        // The charset must match the one list used, or the path comparison below may not find the
        // entry.
        ZipInputStream zis = new ZipInputStream(archive.openInputStream(), toCharset(encoding));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Scans from the start; on a match the stream is returned positioned at that
                // entry's data, so reads give only that entry's bytes until it ends.
                if (entry.getName().equals(path)) {
                    return zis;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Closing the ZipInputStream also closes the archive stream opened above; the caught
            // exception is replaced by a ZipException naming the path.
            zis.close();
            throw new ZipException("Cannot read " + path);
        }
        zis.close();
        // Reached when the archive ends without the path, for example for an implied folder that
        // has no entry of its own.
        throw new ZipException("No entry " + path);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new IOException("Archive entries are read only");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZipEntryFile)) {
            return false;
        }
        ZipEntryFile other = (ZipEntryFile) o;
        // Size, time and encoding are ignored; only the archive and the path decide.
        return archive.equals(other.archive) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike.
        return archive.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match createFromParcel.
        parcel.writeParcelable(archive, flags);
        parcel.writeString(encoding);
        parcel.writeString(path);
        parcel.writeLong(size);
        parcel.writeLong(lastModified);
    }
}
