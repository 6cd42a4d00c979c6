/*
 * Shows the saved bookmarks in a RecyclerView and lets the user edit, reorder and delete them.
 * onCreate builds the toolbar and the list, then reloadBookmarks fills the adapter from the
 * BookmarkProvider singleton. After a save reported by the edit task, a drag move or a delete, the
 * list is cleared and refilled from the provider, so the adapter follows the provider's contents
 * and order. Tapping an item hands it to a headless BookmarkTaskFragment that is looked up or
 * added under a fixed tag. The open ActionMode is held in a field so a delete can close it.
 */
package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.BookmarkProvider;
import jp.norrilor.brits.android.filer.task.BaseTaskFragment;
import jp.norrilor.brits.android.filer.task.BookmarkTaskFragment;
import jp.norrilor.brits.android.filer.ui.bookmark.BookmarkAdapter;
import jp.norrilor.brits.android.filer.ui.view.list.BaseListAdapter;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;

public class BookmarkActivity extends BaseActivity implements AbsListView.MultiChoiceModeListener, ItemClickListener,
        BookmarkTaskFragment.BookmarkListener, BaseTaskFragment.TaskListener, BaseListAdapter.ItemListener {

    private View emptyView;
    private BookmarkAdapter adapter;
    private ActionMode actionMode;

    /**
     * Reuses the fragment registered under "BookmarkTaskFragment" when one exists, so repeated
     * taps share a single task fragment. executePendingTransactions runs the add at once, so a new
     * fragment is attached before editBookmark is called on it and a second tap finds it by tag.
     */
    private void startBookmarkTask(Bookmark bookmark) {
        FragmentManager fm = getFragmentManager();
        BookmarkTaskFragment fragment = (BookmarkTaskFragment) fm.findFragmentByTag("BookmarkTaskFragment");
        if (fragment == null) {
            fragment = new BookmarkTaskFragment();
            fm.beginTransaction().add(fragment, "BookmarkTaskFragment").commit();
            fm.executePendingTransactions();
        }
        fragment.editBookmark(bookmark);
    }

    /**
     * The provider is changed first and the list is rebuilt from it, rather than rows being
     * removed from the adapter directly.
     */
    private void deleteSelectedBookmarks() {
        List<Bookmark> list = adapter.getSelectedItems();
        BookmarkProvider.getInstance().removeBookmarks(list);
        reloadBookmarks();
        finishActionMode();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void initViews() {
        emptyView = findViewById(android.R.id.empty);
        // The activity itself receives item clicks, multi-choice callbacks and item moves from the
        // adapter.
        adapter = new BookmarkAdapter(true);
        adapter.setOnItemClickListener(this);
        adapter.setMultiChoiceModeListener(this);
        adapter.setItemListener(this);
        RecyclerView listView = findViewById(android.R.id.list);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the full clear-and-refill in reloadBookmarks redraws rows without
        // change animations.
        listView.setItemAnimator(null);
        listView.setAdapter(adapter);
    }

    /**
     * Runs on every change: the adapter is emptied and refilled in the provider's order, then
     * android.R.id.empty is shown only when the provider returned no bookmarks (size 0 gives
     * VISIBLE, any other size GONE).
     */
    private void reloadBookmarks() {
        adapter.clearItems();
        List<Bookmark> list = BookmarkProvider.getInstance().getBookmarks();
        for (Bookmark bookmark : list) {
            adapter.addItem(bookmark);
        }
        adapter.notifyDataChanged();
        emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void setupToolbar() {
        setActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSaved() {
        reloadBookmarks();
    }

    /**
     * The finished task fragment is removed by its own tag, then the options menu is rebuilt.
     */
    @Override
    public void onTaskFinished(Fragment fragment) {
        removeFragment(fragment.getTag());
        invalidateOptionsMenu();
    }

    protected void removeFragment(String tag) {
        // invalidateOptionsMenu() will be called after this method.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * Long clicks are not handled here; false is returned for every position.
     */
    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        Bookmark bookmark = adapter.getItem(position);
        // A null item is skipped, so only a real bookmark reaches the edit task.
        if (bookmark != null) {
            startBookmarkTask(bookmark);
        }
    }

    /**
     * Runs after a drag reorder: the adapter's current order is written to the provider, then the
     * list is rebuilt from what the provider returns.
     */
    @Override
    public void onItemMoved() {
        List<Bookmark> list = adapter.getItems();
        BookmarkProvider.getInstance().updateBookmarks(list);
        reloadBookmarks();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only menu_delete is acted on; false is returned for every item, delete included.
        if (item.getItemId() == R.id.menu_delete) {
            deleteSelectedBookmarks();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookmark_manager);
        finishActionMode();
        setupToolbar();
        initViews();
        reloadBookmarks();
    }

    /**
     * The mode is kept so a delete can finish it; returning true lets the mode start.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.activity_bookmark_manager, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared so finishActionMode does nothing once the mode has ended.
        actionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (mode != null && adapter != null) {
            // The title is the msg_selected format filled with the adapter's selected count, e.g.
            // three checked rows put 3 into that string.
            mode.setTitle(String.format(getString(R.string.msg_selected), adapter.getSelectedCount()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

}
