/*
 * Wraps Glide.with so image loads go through one place. The returned manager follows the lifecycle
 * of whatever context is passed in.
 */
package jp.norrilor.brits.android.filer.service.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point for image loads (thumbnails and the image viewer), done by Glide.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Glide's request manager for the context. Callers pass the application context, so loads
     * are not bound to one screen's lifecycle.
     */
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
