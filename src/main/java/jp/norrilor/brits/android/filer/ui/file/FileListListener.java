package jp.norrilor.brits.android.filer.ui.file;

import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Implemented by the host activity: list fragments ask it to browse, read its current folder and
 * tell it that the settings changed.
 */
public interface FileListListener {
    /** Moves the browser to the given location. */
    void onBrowseStateChanged(BrowseState state);

    /** The folder shown now, or null before the first location. */
    FileEntry getCurrentFile();

    /** Called after the settings screen closes, so the new values are applied. */
    void onSettingsChanged();
}
