package jp.norrilor.brits.android.filer.model;

import java.util.Locale;

import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * A search request from SearchDialog: a keyword and a type, which is 0 for all files or a
 * FileUtils category (CAT_TEXT, CAT_AUDIO, CAT_IMAGE, CAT_MOVIE).
 */
public class SearchQuery {

    private String keyword = "";
    private int type = 0;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * True when the name contains the keyword, ignoring case, and the category fits the type. An
     * empty keyword matches every name.
     */
    public boolean matches(FileEntry entry) {
        if (type != 0 && FileUtils.getCategory(entry) != type) {
            return false;
        }
        String name = entry.getDisplayName().toLowerCase(Locale.getDefault());
        return name.contains(keyword.toLowerCase(Locale.getDefault()));
    }
}
