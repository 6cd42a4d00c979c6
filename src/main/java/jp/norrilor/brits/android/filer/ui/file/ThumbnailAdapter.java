/*
 * Shows image, video and PDF previews and APK icons in the file list, loaded through ImageLoader
 * with sizes and cache keys derived from each entry. bindIcon decides per entry whether to start a
 * load or fall back to the base icon. The two Glide listeners record failed URIs in failedKeys and
 * post one list refresh, so the next bind of that entry takes the fallback path. Loads are
 * cancelled when a row is recycled, and clear() forgets the failures so they are tried again.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.image.ImageLoader;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ThumbnailAdapter extends FileListAdapter {

    /**
     * Pixel sizes read in initResources; they stay 0 until it has run, so it must come before any
     * bindIcon.
     */
    private int avatarSize;
    private int gridItemSize;
    /**
     * String form of the URI of each entry whose load failed, matched against
     * entry.toUri(appContext).toString() in bindIcon.
     */
    private final Set<String> failedKeys = new HashSet<>();

    /**
     * Bound to the looper of the thread that builds the adapter, so the refresh posted by
     * markFailed runs there.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
    private RequestListener<Bitmap> avatarLoadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            FileEntry entry = (FileEntry) model;
            // For CAT_APK the model is the FileEntry itself, so it is turned into the same URI key
            // that bindIcon looks up.
            markFailed(entry.toUri(appContext));
            // Returning false leaves Glide to finish the failed request on the target as usual.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };
    private RequestListener<Bitmap> thumbnailLoadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            markFailed((Uri) model);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    public ThumbnailAdapter(Context context) {
        super(context);
    }

    /**
     * Remembers a file whose thumbnail could not be loaded, so that it is
     * shown with its default icon, and refreshes the list.
     *
     * @param uri File to be marked
     */
    private void markFailed(Uri uri) {
        // A set ignores duplicates, but each failure still posts its own refresh.
        failedKeys.add(uri.toString());
        handler.post(refreshRunnable);
    }

    private void cancelPendingLoads(FileViewHolder holder) {
        try {
            // Both views are cleared because bindIcon may have started a load into either one.
            ImageLoader.with(appContext).clear(holder.iconImage);
            ImageLoader.with(appContext).clear(holder.thumbnailImage);
        } catch (Exception e) {
            // Any exception is only logged, so recycling a row never fails on a cancel.
            Log.e("tetra", "Failed to cancel a pending load of thumbnail", e);
        }
    }

    private String cacheKey(FileEntry entry) {
        // Built from modification time and size, for example 1000 and 2048 give "1000:2048"; used
        // as the Glide signature, a change to either value makes a new cache entry instead of
        // reusing an old image.
        return String.format(Locale.ENGLISH, "%d:%d", entry.getLastModified(), entry.getSize());
    }

    /////////////////////////////////////////////////////
    // Callbacks - FileListAdapter
    /////////////////////////////////////////////////////

    @Override
    public void initResources(Context context) {
        super.initResources(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        gridItemSize = context.getResources().getDimensionPixelSize(R.dimen.grid_item_size);
    }

    @Override
    protected void bindIcon(FileViewHolder holder, FileEntry entry) {
        // Falls back to the base icon when previews are turned off or this entry has failed
        // before, which stops a failing file from being loaded on every bind.
        if (!preferences.isThumbnailEnabled() || failedKeys.contains(entry.toUri(appContext).toString())) {
            super.bindIcon(holder, entry);
            return;
        }
        boolean cache = preferences.isCacheEnabled();
        int type = entry.getType();
        switch (type) {
            case FileUtils.CAT_APK: {
                holder.iconImage.setVisibility(View.VISIBLE);
                // APK icons always use avatarSize and the default disk cache strategy; only the
                // signature ties them to the file's current state.
                RequestOptions options = new RequestOptions()
                        .signature(new ObjectKey(cacheKey(entry)))
                        .override(avatarSize);
                RequestBuilder<Bitmap> request = ImageLoader.with(appContext)
                        .asBitmap()
                        .apply(options)
                        .load(entry).listener(avatarLoadListener);
                request.into(holder.iconImage);
                break;
            }
            case FileUtils.CAT_IMAGE:
            case FileUtils.CAT_MOVIE:
            case FileUtils.CAT_PDF: {
                // viewMode 0 uses avatarSize and any other mode uses gridItemSize.
                int size = viewMode == 0 ? avatarSize : gridItemSize;
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(cache ? com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE : com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .signature(new ObjectKey(cacheKey(entry)))
                        .override(size)
                        .centerCrop();
                RequestBuilder<Bitmap> request = ImageLoader.with(appContext)
                        .asBitmap()
                        .apply(options)
                        .load(entry.toUri(appContext)).listener(thumbnailLoadListener);
                request.into(holder.thumbnailImage);
                break;
            }
            default: {
                // Every other category gets the base adapter's icon with no image load.
                super.bindIcon(holder, entry);
                break;
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof FileViewHolder) {
            // Stops a pending load from filling a view that is now bound to another entry.
            cancelPendingLoads((FileViewHolder) holder);
        }
    }

    @Override
    public void clear() {
        super.clear();
        // After a clear, files that failed earlier get a new load attempt.
        failedKeys.clear();
    }

}
