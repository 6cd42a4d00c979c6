/*
 * Plugs APK icons into Glide. registerComponents keeps the application context and registers this
 * class as the FileEntry-to-Bitmap loader factory. build hands out a loader that keys each request
 * on the entry's path and creates an IconFetcher. The fetcher reads the archive through
 * PackageManager and draws the icon into a new bitmap. Fetchers read the context field, so
 * registration has to happen before any load, which Glide does while it initialises.
 */
package jp.norrilor.brits.android.filer.service.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;

import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * The app's Glide module, named by the GlideModule meta-data entry of the manifest. It lets Glide
 * load a FileEntry, which the list asks for APK files, as the archive's application icon.
 */
public class ApkIconModule implements GlideModule, ModelLoaderFactory<FileEntry, Bitmap> {

    /**
     * Null until registerComponents runs; every IconFetcher reads it to reach the PackageManager.
     */
    private Context context;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // The application context is kept so the module holds no activity for the life of Glide.
        this.context = context.getApplicationContext();
        // This loader is used for every FileEntry that is requested as a Bitmap.
        registry.append(FileEntry.class, Bitmap.class, this);
    }

    @Override
    public ModelLoader<FileEntry, Bitmap> build(MultiModelLoaderFactory factory) {
        return new ModelLoader<FileEntry, Bitmap>() {
            @Override
            public LoadData<Bitmap> buildLoadData(FileEntry entry, int width, int height, Options options) {
                // The cache key is the path alone, so two requests for the same path share a
                // cached icon, and width and height do not change the key. The icon is drawn at
                // its own size and Glide handles any scaling.
                return new LoadData<>(new ObjectKey(entry.getPath()), new IconFetcher(entry.getPath()));
            }

            @Override
            public boolean handles(FileEntry entry) {
                // Accepts every FileEntry. A file that is not an APK fails later in loadData, not
                // here.
                return true;
            }
        };
    }

    @Override
    public void teardown() {
    }

    /**
     * Reads the application icon of the APK at a path (PackageManager.getPackageArchiveInfo) and
     * draws it into a bitmap.
     */
    private class IconFetcher implements DataFetcher<Bitmap> {

        private final String path;

        IconFetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
            // Flags 0 ask only for the basic package and application info, which is enough to load
            // the icon.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info == null || info.applicationInfo == null) {
                // Glide gets a failure, not an exception, so the request falls back to whatever
                // error handling the caller set up.
                callback.onLoadFailed(new IOException("Not a readable APK: " + path));
                return;
            }
            // The archive's resources are found through these; older Android versions leave them unset.
            ApplicationInfo app = info.applicationInfo;
            app.sourceDir = path;
            app.publicSourceDir = path;
            Drawable icon = app.loadIcon(context.getPackageManager());
            // A drawable with no intrinsic size reports -1. Math.max turns that into a 1 by 1
            // bitmap instead of an invalid size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
                    Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            // Bounds match the bitmap so the icon fills it exactly before it is drawn through the
            // Canvas.
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            callback.onDataReady(bitmap);
        }

        @Override
        public void cleanup() {
        }

        /**
         * The read is one blocking call, so a started fetch always runs to the end.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide the data came from the device, not the network.
            return DataSource.LOCAL;
        }
    }
}
