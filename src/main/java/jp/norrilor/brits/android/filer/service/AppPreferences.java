/*
 * Reads every setting from the default SharedPreferences in the constructor and serves them from
 * fields, so values are fixed at getInstance time. Most fields are final. The home and playback
 * options can change through setHome and savePlaybackOptions, which update this instance and write
 * the store, but other instances keep their old values. getStartupDirectory turns the home path
 * and type back into a folder through a Bookmark and falls back to DocumentUriResolver when that
 * fails.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * The app settings, read from the default shared preferences that R.xml.pref_display edits.
 * Each getInstance reads the stored values once, so an instance is a snapshot: call getInstance
 * again to see later changes.
 */
public class AppPreferences {
    /**
     * These strings are the stored keys; renaming one leaves the saved value unread, and the
     * setting falls back to its default.
     */
    public static final String KEY_THEME = "theme";
    public static final String KEY_SHOW_HIDDEN = "show_hidden";
    public static final String KEY_SHOW_UP_BUTTON = "show_up_button";
    public static final String KEY_SHOW_EXTENSIONS = "show_extensions";
    public static final String KEY_SHOW_FULL_NAMES = "show_full_names";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_THUMBNAIL_CACHE = "thumbnail_cache";
    public static final String KEY_USE_CHOOSER = "use_chooser";
    public static final String KEY_CONFIRM_EXIT = "confirm_exit";
    public static final String KEY_LONG_PRESS_EXIT = "long_press_exit";
    public static final String KEY_RESTRICTED = "restricted";
    public static final String KEY_OVERWRITE_POLICY = "overwrite_policy";
    public static final String KEY_ZIP_ENCODING = "zip_encoding";
    public static final String KEY_HOME_PATH = "home_path";
    public static final String KEY_HOME_TYPE = "home_type";
    public static final String KEY_AUTO_PLAY = "auto_play";
    public static final String KEY_LOOPING = "looping";

    private static final String DEFAULT_ZIP_ENCODING = "UTF-8";

    /**
     * Read once in the constructor and never changed for this instance.
     */
    private final int themeId;
    private final boolean showHidden;
    private final boolean showUpButton;
    private final boolean showExtensions;
    private final boolean showFullNames;
    private final boolean thumbnailEnabled;
    private final boolean cacheEnabled;
    private final boolean chooserEnabled;
    private final boolean confirmExit;
    private final boolean longPressExit;
    private final boolean restricted;
    private final int overwritePolicy;
    private final String zipEncoding;
    /**
     * Not final: setHome and savePlaybackOptions change them together with the store.
     */
    private String homePath;
    private int homeType;
    private boolean autoPlay;
    private boolean looping;

    private AppPreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Theme and overwrite policy come from list preferences, so they are stored as strings;
        // missing or non-numeric values give 0.
        themeId = parseInt(prefs.getString(KEY_THEME, null), 0);
        showHidden = prefs.getBoolean(KEY_SHOW_HIDDEN, false);
        showUpButton = prefs.getBoolean(KEY_SHOW_UP_BUTTON, true);
        showExtensions = prefs.getBoolean(KEY_SHOW_EXTENSIONS, true);
        showFullNames = prefs.getBoolean(KEY_SHOW_FULL_NAMES, true);
        thumbnailEnabled = prefs.getBoolean(KEY_THUMBNAIL, true);
        cacheEnabled = prefs.getBoolean(KEY_THUMBNAIL_CACHE, true);
        chooserEnabled = prefs.getBoolean(KEY_USE_CHOOSER, false);
        confirmExit = prefs.getBoolean(KEY_CONFIRM_EXIT, false);
        longPressExit = prefs.getBoolean(KEY_LONG_PRESS_EXIT, false);
        restricted = prefs.getBoolean(KEY_RESTRICTED, false);
        overwritePolicy = parseInt(prefs.getString(KEY_OVERWRITE_POLICY, null), 0);
        String encoding = prefs.getString(KEY_ZIP_ENCODING, null);
        // An unset or empty encoding becomes "UTF-8", so getZipEntryFile-style callers always get
        // a charset name.
        zipEncoding = TextUtils.isEmpty(encoding) ? DEFAULT_ZIP_ENCODING : encoding;
        // "" means no home; getStartupDirectory tests for exactly that.
        homePath = prefs.getString(KEY_HOME_PATH, "");
        // Without a stored type the home is taken as a folder bookmark.
        homeType = prefs.getInt(KEY_HOME_TYPE, Bookmark.TYPE_FOLDER);
        autoPlay = prefs.getBoolean(KEY_AUTO_PLAY, true);
        looping = prefs.getBoolean(KEY_LOOPING, false);
    }

    /**
     * The settings as stored now.
     */
    public static AppPreferences getInstance(Context context) {
        // Creates a fresh snapshot on every call and reads all keys again, so hold an instance
        // only as long as its values may be stale.
        return new AppPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * List preferences store their values as strings; an unset or unreadable one gives the default.
     */
    private static int parseInt(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            // Example: "1" gives 1, and "abc" gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Theme code: 0 light, 1 dark, 2 full screen (see ActivityUtils.themeFor). */
    public int getThemeId() {
        return themeId;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isShowUpButton() {
        return showUpButton;
    }

    /** Whether file names in the list keep their extensions. */
    public boolean isShowExtensions() {
        return showExtensions;
    }

    /** Whether file names in the transfer dialog keep their extensions. */
    public boolean isShowFullNames() {
        return showFullNames;
    }

    public boolean isThumbnailEnabled() {
        return thumbnailEnabled;
    }

    /** Whether thumbnails are kept in the image loader's disk cache. */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether files are opened through the app chooser. */
    public boolean isChooserEnabled() {
        return chooserEnabled;
    }

    public boolean shouldConfirmExit() {
        return confirmExit;
    }

    public boolean isLongPressExitEnabled() {
        return longPressExit;
    }

    /** Restricted mode hides "open with". */
    public boolean isRestricted() {
        return restricted;
    }

    /** How an entry that replaces an existing one is written: 0 over it, 1 under a new name. */
    public int getOverwritePolicy() {
        return overwritePolicy;
    }

    /** Charset name of entry names in zip archives. */
    public String getZipEncoding() {
        return zipEncoding;
    }

    /** The home folder's path (a local path or a document URI), or "" when none is set. */
    public String getHomePath() {
        return homePath;
    }

    /**
     * Saves the folder the list starts in.
     */
    public void setHome(Context context, String path, int type) {
        homePath = path;
        homeType = type;
        // apply writes in the background, so this instance shows the change at once while the
        // store catches up; path and type go into one edit.
        getPreferences(context).edit()
                .putString(KEY_HOME_PATH, path)
                .putInt(KEY_HOME_TYPE, type)
                .apply();
    }

    /**
     * The home folder, or the internal storage root when no home is set or it cannot be found.
     */
    public FileEntry getStartupDirectory() {
        // An empty path means no home, so control goes straight to the fallback.
        if (!TextUtils.isEmpty(homePath)) {
            // A temporary Bookmark reuses the bookmark code to turn the stored path and type back
            // into a folder, so the home and bookmarks resolve alike.
            Bookmark home = new Bookmark();
            home.setPath(homePath);
            home.setType(homeType);
            FileEntry directory = home.getBrowseState().getDirectory();
            // A home that cannot be resolved or no longer exists falls back to the default root
            // instead of failing.
            if (directory != null && directory.exists()) {
                return directory;
            }
        }
        return new DocumentUriResolver();
    }

    /**
     * Path of the internal storage root, where the list starts when the home folder cannot be used.
     */
    public String getStartupPath() {
        // Reads Environment's primary storage directory on each call; it does not depend on the
        // home setting.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Saves the video viewer's playback options.
     */
    public void savePlaybackOptions(Context context, boolean looping, boolean autoPlay) {
        // looping comes before autoPlay in the parameters; the fields change before the store is
        // written.
        this.looping = looping;
        this.autoPlay = autoPlay;
        getPreferences(context).edit()
                .putBoolean(KEY_LOOPING, looping)
                .putBoolean(KEY_AUTO_PLAY, autoPlay)
                .apply();
    }
}
