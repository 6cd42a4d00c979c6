/*
 * Drives the main folder browser on top of BaseFileListFragment. It owns the options menu, opens
 * the search and detail dialogs, and starts the bookmark and new-folder tasks as headless
 * fragments targeted back at itself. Each task fragment is found or added under a fixed tag. When
 * a task reports back through onTaskFinished, it is removed by that tag and the menu is rebuilt.
 * changeLocation decides whether history is saved and refreshes the menu, and onPrepareOptionsMenu
 * reads currentLocation to show new-folder and bookmark only for a plain folder that allows them.
 * Sort and view mode changes are written to viewState and then applied to the list.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.dialog.FileDetailDialogFragment;
import jp.norrilor.brits.android.filer.dialog.SearchDialog;
import jp.norrilor.brits.android.filer.dialog.SearchDialog.SearchListener;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.SearchQuery;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.sort.FileComparators;
import jp.norrilor.brits.android.filer.task.BaseTaskFragment.TaskListener;
import jp.norrilor.brits.android.filer.task.BookmarkTaskFragment;
import jp.norrilor.brits.android.filer.task.BookmarkTaskFragment.BookmarkListener;
import jp.norrilor.brits.android.filer.task.NewFolderTaskFragment;
import jp.norrilor.brits.android.filer.task.NewFolderTaskFragment.NewFolderListener;

public class FileBrowserFragment extends BaseFileListFragment implements SearchListener, BookmarkListener, TaskListener, NewFolderListener {
    /**
     * Sorts in place, then notifies so the rows rebind in the new order.
     */
    public void onSortChanged(int sortKey, int sortOrder) {
        viewState.setSortKey(sortKey);
        viewState.setSortOrder(sortOrder);
        // The comparator is built from the same key and order just stored in viewState, so the
        // stored state and the list order agree.
        adapter.sort(FileComparators.create(sortKey, sortOrder));
        adapter.notifyDataChanged();
        fadeInContent();
    }

    @Override
    public void onFolderCreated() {
        // Called back through NewFolderListener after the new-folder task has created a folder;
        // the shown list no longer matches the folder, so it is reset and then reloaded.
        resetList();
        reload(false);
    }

    /**
     * Restarts browsing at the current location's entry, carrying the search query, and
     * reloads.
     */
    @Override
    public void onSearch(final SearchQuery query) {
        // Passes saveHistory true, but changeLocation turns it off when the current location is
        // already a search. Example: searching from a plain folder saves that folder in history,
        // while searching again from the results replaces them without a new history entry.
        FileEntry root = currentLocation.getDirectory();
        changeLocation(new BrowseState(root, query), true);
        reload(true);
    }

    protected void showDetails(List<FileEntry> list) {
        DialogFragment dialogFragment = FileDetailDialogFragment.newInstance(list);
        // The target fragment lets the dialog reach this fragment after it is shown; the tag names
        // the dialog in the fragment manager.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "FileDetailDialogFragment");
    }

    @Override
    public boolean changeLocation(BrowseState location, boolean saveHistory) {
        // A move from one search to another is never saved to history; every other move passes the
        // saveHistory flag through, including the first one when there is no current location.
        boolean pushHistory = currentLocation == null || !(currentLocation.isSearch() && location.isSearch()) ? saveHistory : false;

        // super gets the adjusted flag, and its result is returned unchanged once the menu has
        // been rebuilt, even when it is false.
        boolean changed = super.changeLocation(location, pushHistory);

        // Rebuilds the menu so the new-folder and bookmark items follow the new location.
        invalidateMenus();

        return changed;
    }

    /**
     * Example: running a search while results are shown, or leaving the results for a folder, is a
     * new location even when the entries involved are equal, because super.isDifferentLocation is
     * not consulted then.
     */
    @Override
    protected boolean isDifferentLocation(BrowseState newLocation) {
        // A first location, or any move to or from a search, always counts as a new location.
        return currentLocation == null || currentLocation.isSearch() || newLocation.isSearch() || super.isDifferentLocation(newLocation);
    }

    @Override
    public void onSaved() {
        // Forwards the bookmark task's save to the listener field as onBookmarkSaved.
        listener.onBookmarkSaved();
    }

    /**
     * Returns true only when the key was consumed.
     */
    public boolean onKeyPressed(int keyCode) {
        // The hardware search key opens the same dialog as the search menu item; other keys are
        // left to the caller.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            showSearchDialog();
            return true;
        }
        return false;
    }

    /**
     * Reuses a running task fragment found by tag instead of adding a second one.
     * executePendingTransactions attaches a new one at once, so execute runs on a fragment that is
     * already added.
     */
    private void addBookmark() {
        FragmentManager fm = getFragmentManager();
        BookmarkTaskFragment fragment = (BookmarkTaskFragment)fm.findFragmentByTag("BookmarkTaskFragment");

        if (fragment == null) {
            fragment = new BookmarkTaskFragment();
            fragment.setTargetFragment(this, 0);

            fm.beginTransaction().add(fragment, "BookmarkTaskFragment").commit();
            fm.executePendingTransactions();
        }

        // Reached from the add-bookmark item, which onPrepareOptionsMenu shows only when
        // currentLocation is set and not a search, so currentLocation is not null here. The
        // folder's display name is set on the bookmark before editBookmark receives it.
        Bookmark bookmark = Bookmark.fromLocation(currentLocation);
        bookmark.setName(currentLocation.getDirectory().getDisplayName());

        fragment.editBookmark(bookmark);
    }

    private void showSearchDialog() {
        DialogFragment fragment = SearchDialog.newInstance();
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), "SearchDialogFragment");
    }

    /**
     * Uses the same reuse-by-tag pattern as addBookmark.
     */
    private void createNewFolder() {
        FragmentManager fm = getFragmentManager();
        NewFolderTaskFragment fragment = (NewFolderTaskFragment)fm.findFragmentByTag("NewFolderTaskFragment");

        if (fragment == null) {
            fragment = new NewFolderTaskFragment();
            fragment.setTargetFragment(this, 0);

            fm.beginTransaction().add(fragment, "NewFolderTaskFragment").commit();
            fm.executePendingTransactions();
        }

        // Same precondition as addBookmark: the new-folder item is shown only for a non-search
        // current location that can create folders.
        fragment.start(currentLocation);
    }

    private void showProperties() {
        List<FileEntry> list = new ArrayList<>();
        // The details dialog is given a clone of the current directory, not the entry
        // currentLocation holds.
        list.add(currentLocation.getDirectory().clone());

        showDetails(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items from fragment_file_list are added after whatever the base class put in the menu.
        inflater.inflate(R.menu.fragment_file_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after super.onPrepareOptionsMenu, so select-all is hidden and search shown here
        // whatever the base class set.
        menu.findItem(R.id.menu_select_all).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(true);
        // New folder and bookmark are offered only outside a search and where the location allows
        // them.
        menu.findItem(R.id.menu_new)
                .setVisible(currentLocation != null && !currentLocation.isSearch() && currentLocation.canCreateFolder());
        menu.findItem(R.id.menu_add_bookmark)
                .setVisible(currentLocation != null && !currentLocation.isSearch() && currentLocation.canAddBookmark());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            showSearchDialog();
            return true;
        } else if (id == R.id.menu_new) {
            createNewFolder();
            return true;
        } else if (id == R.id.menu_add_bookmark) {
            addBookmark();
            return true;
        } else if (id == R.id.menu_property) {
            showProperties();
            return true;
        }
        // Other items, including any the base class added, are left to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskFinished(Fragment fragment) {
        // Removing the fragment by its own tag means the next addBookmark or createNewFolder finds
        // nothing under that tag and adds a fresh one. The menu is then rebuilt for the current
        // location.
        removeFragment(fragment.getTag());
        invalidateMenus();
    }

    /**
     * commitAllowingStateLoss lets the removal run after instance state has been saved, for
     * example when a task finishes in the background. Does nothing once there is no fragment
     * manager.
     */
    protected void removeFragment(String tag) {
        FragmentManager fm = getFragmentManager();

        if (fm == null) {
            return;
        }

        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            // Running the removal at once means a findFragmentByTag for the same tag straight
            // afterwards returns null.
            fm.executePendingTransactions();
        }
    }

    /**
     * Only rebuilds the options menu, and does nothing while the fragment is detached.
     */
    public void invalidateMenus() {
        if (getActivity() != null) {
            // invalidateOptionsMenu makes the activity run onPrepareOptionsMenu again, which
            // recomputes item visibility from currentLocation.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            // recyclerView can be null before the list view exists; then this does nothing.
            recyclerView.scrollToPosition(0);
        }
    }

    public void changeViewMode(int viewMode) {
        // Stored in viewState, applied to the list, then faded in, in the same order as
        // onSortChanged.
        viewState.setViewMode(viewMode);

        applyViewMode(viewMode);

        fadeInContent();
    }
}
