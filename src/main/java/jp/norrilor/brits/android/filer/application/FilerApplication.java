/*
 * Holds one process-wide instance wrapping a Context, created by init and read through
 * getInstance. It also has static helpers for tablet detection and a support flag.
 */
package jp.norrilor.brits.android.filer.application;

import android.content.ContentResolver;
import android.content.Context;

public class FilerApplication {

    private static FilerApplication instance;
    private Context context;

    private FilerApplication(Context context) {
        this.context = context;
    }

    /**
     * A device counts as a tablet when its smallest screen width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Returns null until init has run.
     */
    public static FilerApplication getInstance() {
        return instance;
    }

    /**
     * Each call replaces the previous instance.
     */
    public static void init(Context context) {
        instance = new FilerApplication(context);
    }

    public static boolean isSupported() {
        return true;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public Context getContext() {
        return context;
    }

}
