/*
 * Stores bookmarks as one JSON array string in a private SharedPreferences file, next to a counter
 * for the next id. Every change reads the whole list through getBookmarks, edits it in memory and
 * writes it back with save. The methods are synchronized on the single instance, so these
 * read-modify-write steps do not interleave within the process. Bookmarks are matched by id, never
 * by path or name.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.application.FilerApplication;
import jp.norrilor.brits.android.filer.model.Bookmark;

/**
 * The saved folder bookmarks, kept in their display order in the app's shared preferences.
 * Uses the context of FilerApplication, so FilerApplication.init must have run.
 */
public class BookmarkProvider {
    private static final String PREF_NAME = "bookmarks";
    private static final String KEY_LIST = "list";
    private static final String KEY_NEXT_ID = "next_id";

    /**
     * Created lazily by getInstance; it holds no bookmark state, since everything is read from the
     * store on each call.
     */
    private static BookmarkProvider instance;

    private BookmarkProvider() {
    }

    public static synchronized BookmarkProvider getInstance() {
        if (instance == null) {
            instance = new BookmarkProvider();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        Context context = FilerApplication.getInstance().getContext();
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The bookmarks in display order. Each call returns new objects.
     */
    public synchronized List<Bookmark> getBookmarks() {
        List<Bookmark> list = new ArrayList<>();
        // A missing key means no bookmarks were ever saved.
        String value = getPreferences().getString(KEY_LIST, null);
        if (value == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // An unreadable store counts as empty; the next save replaces it.
            list.clear();
        }
        return list;
    }

    /**
     * Saves a new bookmark at the end of the list and gives it its id.
     */
    public synchronized void add(Bookmark bookmark) {
        // Ids start at 1 and only grow. The counter is saved with the list in the same commit, so
        // an id freed by removal is not handed out again. Example: on an empty store the bookmark
        // gets 1 and the counter becomes 2. The passed object itself receives the id.
        long id = getPreferences().getLong(KEY_NEXT_ID, 1);
        bookmark.setId(id);
        List<Bookmark> list = getBookmarks();
        list.add(bookmark);
        save(list, id + 1);
    }

    /**
     * Replaces the saved bookmark that has the same id, for example after a rename.
     */
    public synchronized void update(Bookmark bookmark) {
        List<Bookmark> list = getBookmarks();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == bookmark.getId()) {
                // Every element with that id is replaced; if none matches, the list is written
                // back unchanged and nothing is added.
                list.set(i, bookmark);
            }
        }
        save(list, -1);
    }

    /**
     * Deletes the bookmarks with these ids.
     */
    public synchronized void removeBookmarks(List<Bookmark> bookmarks) {
        List<Bookmark> list = getBookmarks();
        for (Bookmark removed : bookmarks) {
            // Walks backwards so that removing an element does not shift the ones still to be
            // checked.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getId() == removed.getId()) {
                    list.remove(i);
                }
            }
        }
        save(list, -1);
    }

    /**
     * Saves the list as the whole store, in its order (the bookmark manager's reordering).
     */
    public synchronized void updateBookmarks(List<Bookmark> bookmarks) {
        // The given order becomes the stored order, and the counter is left as it is.
        save(new ArrayList<>(bookmarks), -1);
    }

    /**
     * Writes the list; a nextId of -1 keeps the stored counter.
     */
    private void save(List<Bookmark> list, long nextId) {
        JSONArray array = new JSONArray();
        for (Bookmark bookmark : list) {
            array.put(toJson(bookmark));
        }
        SharedPreferences.Editor editor = getPreferences().edit().putString(KEY_LIST, array.toString());
        // Only add passes a counter; -1, like any negative value, leaves it untouched.
        if (nextId >= 0) {
            editor.putLong(KEY_NEXT_ID, nextId);
        }
        // commit writes synchronously, so a getBookmarks right after sees the new list.
        editor.commit();
    }

    private JSONObject toJson(Bookmark bookmark) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", bookmark.getId());
            json.put("name", bookmark.getName());
            json.put("path", bookmark.getPath());
            json.put("type", bookmark.getType());
            json.put("volumeId", bookmark.getVolumeId());
        } catch (JSONException e) {
            // put only throws for non-finite doubles.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private Bookmark fromJson(JSONObject json) {
        Bookmark bookmark = new Bookmark();
        // A missing id reads as 0, and a missing type reads as a folder.
        bookmark.setId(json.optLong("id"));
        // isNull is true for a missing key or a JSON null, and both stay null here instead of
        // becoming a string.
        bookmark.setName(json.isNull("name") ? null : json.optString("name"));
        bookmark.setPath(json.isNull("path") ? null : json.optString("path"));
        bookmark.setType(json.optInt("type", Bookmark.TYPE_FOLDER));
        bookmark.setVolumeId(json.isNull("volumeId") ? null : json.optString("volumeId"));
        return bookmark;
    }
}
