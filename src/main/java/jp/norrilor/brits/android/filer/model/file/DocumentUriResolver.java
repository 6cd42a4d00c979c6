package jp.norrilor.brits.android.filer.model.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * A local file or folder, reached through java.io.File. The id is the absolute path. The static
 * methods resolve the external storage provider's document URIs ("primary:DCIM/a.jpg") to local
 * files.
 */
public class DocumentUriResolver extends FileEntry {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static final Parcelable.Creator<DocumentUriResolver> CREATOR =
            new Parcelable.Creator<DocumentUriResolver>() {
                @Override
                public DocumentUriResolver createFromParcel(Parcel parcel) {
                    return new DocumentUriResolver(new File(parcel.readString()));
                }

                @Override
                public DocumentUriResolver[] newArray(int size) {
                    return new DocumentUriResolver[size];
                }
            };

    private final File file;

    /**
     * The internal storage root.
     */
    public DocumentUriResolver() {
        this(Environment.getExternalStorageDirectory());
    }

    public DocumentUriResolver(File file) {
        this.file = file.getAbsoluteFile();
    }

    /**
     * Id of the internal storage root.
     */
    public static String getInternalStorageId() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * True for an external storage provider document whose local file exists.
     */
    public static boolean canHandle(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return false;
        }
        File file = toLocalFile(context, uri);
        return file != null && file.exists();
    }

    /**
     * The local entry for an external storage provider document, or null.
     */
    public static FileEntry resolve(Context context, Uri uri) {
        File file = toLocalFile(context, uri);
        return file != null ? new DocumentUriResolver(file) : null;
    }

    /**
     * "volume:relative/path" becomes the path under that volume's directory.
     */
    private static File toLocalFile(Context context, Uri uri) {
        String documentId;
        try {
            documentId = DocumentsContract.isTreeUri(uri) && uri.getPathSegments().size() < 4
                    ? DocumentsContract.getTreeDocumentId(uri)
                    : DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        File root = findVolumeDirectory(context, documentId.substring(0, colon));
        if (root == null) {
            return null;
        }
        String relative = documentId.substring(colon + 1);
        return relative.isEmpty() ? root : new File(root, relative);
    }

    private static File findVolumeDirectory(Context context, String volumeId) {
        if (volumeId.equals("primary")) {
            return Environment.getExternalStorageDirectory();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager manager = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : manager.getStorageVolumes()) {
                if (volumeId.equals(volume.getUuid())) {
                    return volume.getDirectory();
                }
            }
            return null;
        }
        return new File("/storage", volumeId);
    }

    @Override
    public String getId() {
        return file.getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    @Override
    public FileEntry getParent() {
        File parent = file.getParentFile();
        return parent != null ? new DocumentUriResolver(parent) : null;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<FileEntry> listChildren() {
        List<FileEntry> children = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                children.add(new DocumentUriResolver(child));
            }
        }
        return children;
    }

    @Override
    public FileEntry findChild(String name) {
        File child = new File(file, name);
        return child.exists() ? new DocumentUriResolver(child) : null;
    }

    @Override
    public FileEntry createFile(String name) {
        File child = new File(file, name);
        try {
            return child.createNewFile() ? new DocumentUriResolver(child) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileEntry createDirectory(String name) {
        File child = new File(file, name);
        return child.mkdir() ? new DocumentUriResolver(child) : null;
    }

    @Override
    public boolean delete() {
        return deleteRecursively(file);
    }

    private static boolean deleteRecursively(File target) {
        File[] children = target.isDirectory() ? target.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
        }
        return target.delete();
    }

    @Override
    public boolean renameTo(String newName) {
        File dest = new File(file.getParentFile(), newName);
        return !dest.exists() && file.renameTo(dest);
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public String getMimeType() {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        return FileUtils.getMimeType(file.getName());
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    @Override
    public Uri toUri(Context context) {
        return Uri.fromFile(file);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentUriResolver && file.equals(((DocumentUriResolver) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(file.getAbsolutePath());
    }
}
