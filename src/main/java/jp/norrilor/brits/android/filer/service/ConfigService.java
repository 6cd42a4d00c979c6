/*
 * Stores each folder's view options as a small JSON string in one private SharedPreferences file,
 * keyed by the folder's URI string, with one extra key holding the default. getConfig tries the
 * folder's key, then the default key, then the model's own defaults. saveConfig and
 * applyToAllFolders write with commit, which blocks until the write is done and reports whether it
 * worked. The single instance keeps no state of its own, so every call reads the preferences
 * afresh.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Keeps the view options (sort key, sort order, view mode) of each folder. A folder without its
 * own options uses the default options, which "apply to all folders" replaces.
 */
public class ConfigService {
    private static final String PREF_NAME = "directory_config";
    /** Key of the default options; folder keys are document URIs, so they never clash with it. */
    private static final String KEY_DEFAULT = "default";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * object.
     */
    private static ConfigService instance;

    private ConfigService() {
    }

    public static synchronized ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
        }
        return instance;
    }

    /**
     * Options of the folder, else the default options. A null folder gives the default options.
     * Each call returns a new object, so changing it changes nothing saved.
     */
    public DirectoryConfig getConfig(Context context, FileEntry dir) {
        SharedPreferences prefs = getPreferences(context);
        String json = null;
        if (dir != null) {
            // Lookup order example: a folder never saved misses here, so the default key is read
            // next, and if that is absent too, fromJson(null) returns a fresh DirectoryConfig.
            json = prefs.getString(keyFor(context, dir), null);
        }
        if (json == null) {
            json = prefs.getString(KEY_DEFAULT, null);
        }
        return fromJson(json);
    }

    /**
     * Saves the options for the folder (a null folder saves the default options). Returns false
     * when they could not be written.
     */
    public boolean saveConfig(Context context, FileEntry dir, DirectoryConfig config) {
        // Both saves go through toJson, so a folder entry and the default entry have the same
        // three-field shape.
        String key = dir != null ? keyFor(context, dir) : KEY_DEFAULT;
        return getPreferences(context).edit().putString(key, toJson(config)).commit();
    }

    /**
     * Makes the options the default and drops every folder's own options, so all folders use them.
     */
    public boolean applyToAllFolders(Context context, DirectoryConfig config) {
        // Within one editor, clear is applied before the puts whatever their order in the chain,
        // so every folder key is removed and the new default survives.
        return getPreferences(context).edit()
                .clear()
                .putString(KEY_DEFAULT, toJson(config))
                .commit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String keyFor(Context context, FileEntry dir) {
        // Two entries share options only when their URIs give exactly the same string.
        return dir.toUri(context).toString();
    }

    private String toJson(DirectoryConfig config) {
        JSONObject json = new JSONObject();
        try {
            json.put("sortKey", config.getSortKey());
            json.put("sortOrder", config.getSortOrder());
            json.put("viewMode", config.getViewMode());
        } catch (JSONException e) {
            // put only throws for non-finite doubles, never for ints.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * A null or unreadable value gives the model's default options.
     */
    private DirectoryConfig fromJson(String value) {
        DirectoryConfig config = new DirectoryConfig();
        if (value == null) {
            return config;
        }
        try {
            JSONObject json = new JSONObject(value);
            // optInt keeps the model's default for any missing or non-numeric field, so a value
            // holding only sortKey still yields default sort order and view mode.
            config.setSortKey(json.optInt("sortKey", config.getSortKey()));
            config.setSortOrder(json.optInt("sortOrder", config.getSortOrder()));
            config.setViewMode(json.optInt("viewMode", config.getViewMode()));
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so no field has been changed and the
            // defaults come back whole.
            return config;
        }
        return config;
    }
}
