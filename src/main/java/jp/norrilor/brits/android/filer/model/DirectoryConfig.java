package jp.norrilor.brits.android.filer.model;

/**
 * View options of one folder. Sort keys: 10 name, 20 date, 30 size, 40 type; sort order 1
 * ascending, -1 descending; view modes: 0 list, 1 details, 2 grid.
 */
public class DirectoryConfig {

    private int sortKey = 10;
    private int sortOrder = 1;
    private int viewMode = 0;

    /**
     * The default options: by name, ascending, as a list.
     */
    public DirectoryConfig() {
    }

    public DirectoryConfig(DirectoryConfig other) {
        this.sortKey = other.sortKey;
        this.sortOrder = other.sortOrder;
        this.viewMode = other.viewMode;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }
}
