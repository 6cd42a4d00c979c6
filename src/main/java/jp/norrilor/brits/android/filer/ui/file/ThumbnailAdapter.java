package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.n.q;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import b.a.a.l;
import b.a.a.t.e;
import b.a.a.t.f;
import b.a.a.t.j.h;
import b.a.a.u.b_2;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.image.ImageLoader;

/**
 * Adapter that draws picture thumbnails in place of type icons when thumbnails are enabled. Files
 * whose load has failed fall back to the default icon.
 */
public class ThumbnailAdapter extends FileListAdapter {

    private int avatarSize;
    private int gridItemSize;
    /**
     * URIs, as strings, whose thumbnail load has failed. bindIcon checks this set so a failing
     * file is not requested again on every bind, and only clear() empties it.
     */
    private final Set<String> pendingKeys = new HashSet<>();

    private Handler handler = new Handler();
    private Runnable clearPendingRunnable = new Runnable() {
        @Override
        public void run() {
            d();
        }
    };
    private e<Bitmap> avatarLoadListener = new e<Bitmap>() {
        @Override
        public boolean a(q e, Object model, h<Bitmap> target, boolean isFirstResource) {
            FileEntry entry = (FileEntry) model;
            // For type 70 the model is the FileEntry itself, so it is turned into the same URI key
            // that bindIcon looks up.
            markPending(entry.toUri(appContext));
            return false;
        }

        @Override
        public boolean a(Bitmap resource, Object model, h<Bitmap> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
            return false;
        }
    };
    private e<Bitmap> thumbnailLoadListener = new e<Bitmap>() {
        @Override
        public boolean a(q e, Object model, h<Bitmap> target, boolean isFirstResource) {
            markPending((Uri) model);
            return false;
        }

        @Override
        public boolean a(Bitmap resource, Object model, h<Bitmap> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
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
    private void markPending(Uri uri) {
        pendingKeys.add(uri.toString());
        // Posted, so the runnable runs later on the handler's thread and not inside this callback.
        handler.post(clearPendingRunnable);
    }

    private void cancelPendingLoads(FileViewHolder holder) {
        // Failures are only logged, so recycling a view never throws from here.
        try {
            ImageLoader.with(appContext).a(holder.iconImage);
            ImageLoader.with(appContext).a(holder.thumbnailImage);
        } catch (Exception e) {
            Log.e("tetra", "Failed to cancel a pending load of thumbnail", e);
        }
    }

    /**
     * Key built from modification time and size, e.g. "1500:2048", so a file changed in place gets
     * a new key.
     */
    private String cacheKey(FileEntry entry) {
        return String.format(Locale.ENGLISH, "%d:%d", entry.getLastModified(), entry.getSize());
    }

    /////////////////////////////////////////////////////
    // Callbacks - FileListAdapter
    /////////////////////////////////////////////////////

    @Override
    public void initResources(Context context) {
        super.initResources(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        // bindIcon relies on these values. If initResources has not run before binding, both sizes
        // stay 0.
        gridItemSize = context.getResources().getDimensionPixelSize(R.dimen.grid_item_size);
    }

    @Override
    protected void bindIcon(FileViewHolder holder, FileEntry entry) {
        // Default icon when thumbnails are off or this file already failed once.
        if (!fileService.isThumbnailEnabled() || pendingKeys.contains(entry.toUri(appContext).toString())) {
            super.bindIcon(holder, entry);
            return;
        }
        boolean cache = fileService.isCacheEnabled();
        int type = entry.getType();
        switch (type) {
            case 70: {
                holder.iconImage.setVisibility(View.VISIBLE);
                f options = new f()
                        .a(new b_2(cacheKey(entry)))
                        .a(avatarSize);
                l<Bitmap> request = ImageLoader.with(appContext)
                        .e()
                        .a(options)
                        .a(entry).b_5(avatarLoadListener);
                request.a(holder.iconImage);
                break;
            }
            case 30:
            case 40:
            case 50: {
                // viewMode 0 uses the avatar size; every other mode uses the grid item size.
                int size = viewMode == 0 ? avatarSize : gridItemSize;
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                f options = new f()
                        .a(cache ? com.bumptech.glide.load.n.j.c : com.bumptech.glide.load.n.j.a)
                        .a(new b_2(cacheKey(entry)))
                        .a(size)
                        .b();
                l<Bitmap> request = ImageLoader.with(appContext)
                        .e()
                        .a(options)
                        .a(entry.toUri(appContext)).b_5(thumbnailLoadListener);
                request.a(holder.thumbnailImage);
                break;
            }
            default: {
                super.bindIcon(holder, entry);
                break;
            }
        }
    }

    @Override
    public void d(RecyclerView.d0 holder) {
        super.d(holder);
        if (holder instanceof FileViewHolder) {
            cancelPendingLoads((FileViewHolder) holder);
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Forgetting failed loads here means they are tried again on the next bind.
        pendingKeys.clear();
    }

}
