/*
 * Flow: onAttach sets preferences and the host listener, and onCreate reads the start folder and a
 * default config. onViewCreated finds the views and calls setupViews, which applies the view mode
 * and, with storage permission, starts the first load. Navigation goes through changeLocation: it
 * pushes the old location to history, swaps the config, resets the list and tells the host. reload
 * or loadDirectory then start a DirectoryLoader, whose onLoadFinished fills, sorts and positions
 * the list. onPause aborts a running load and onResume restarts it, and popHistory walks the stack
 * back.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Comparator;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.HistoryEntry;
import jp.norrilor.brits.android.filer.model.ScrollState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.service.ConfigService;
import jp.norrilor.brits.android.filer.service.sort.FileComparators;
import jp.norrilor.brits.android.filer.task.DirectoryLoader;
import jp.norrilor.brits.android.filer.ui.view.MultiSwipeRefreshLayout;
import jp.norrilor.brits.android.filer.ui.view.list.GridLayoutManagerEx;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;
import jp.norrilor.brits.android.filer.util.HistoryStack;
import jp.norrilor.brits.android.filer.util.PermissionUtil;

/**
 * Lists one directory or search result in a RecyclerView, loads entries off the main thread
 * through DirectoryLoader, and keeps a back stack of visited locations with their scroll state.
 * onCreate retains the instance, so adapter, location and history outlive the views, and view
 * fields must be re-read after recreation.
 */
public class BaseFileListFragment extends Fragment
    implements ItemClickListener, SwipeRefreshLayout.OnRefreshListener,
    ProgressFragment.ProgressListener, DirectoryLoader.LoadListener {

    /**
     * Shared by every grid manager this fragment creates. Only items of adapter view type 1 under
     * a GridLayoutManager get a size other than 1. Before the views and adapter exist, or under a
     * plain linear manager, every item gets 1.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup =
        new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // For example, in a grid with 4 columns, an item of view type 1 gets a span of 4
                // and fills a row, while every other item takes one column.
                int spanSize = 1;
                if (recyclerView != null && adapter != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager
                        && adapter.getItemViewType(position) == 1)
                    {
                        GridLayoutManager layout = (GridLayoutManager) layoutManager;
                        spanSize = layout.getSpanCount();
                    }
                }
                return spanSize;
            }
        };

    // Views
    protected View contentView = null;
    /**
     * These are null until onViewCreated. onDestroyView resets only recyclerView to null, so the
     * other fields keep pointing at the old views until they are found again.
     */
    protected MultiSwipeRefreshLayout refreshLayout = null;
    protected RecyclerView recyclerView = null;
    protected TextView emptyView = null;
    protected View footerView = null;
    protected View fab = null;
    protected View fabUp = null;

    // State & Data
    protected FileListAdapter adapter;
    /**
     * The start folder. It is written only through setCurrentDirectory, so changeLocation does not
     * move it and onSaveInstanceState saves this folder, not the one on screen.
     */
    protected FileEntry currentDirectory = null;
    /**
     * The location shown now. It is null before the first load and after clearLocation. Search and
     * cacheable locations also hold their loaded entries.
     */
    protected BrowseState currentLocation = null;
    /**
     * Set while a load runs, and also kept after onPause aborts one so onResume can restart it.
     * onLoadFinished clears it.
     */
    protected DirectoryLoader loadTask;
    protected AppPreferences preferences;
    /**
     * The folder's config from ConfigService. It supplies the view mode and the sort key and
     * order.
     */
    protected DirectoryConfig viewState;
    /**
     * Each entry pairs a location with the scroll state it had when it was left.
     */
    protected HistoryStack history = new HistoryStack();

    protected FileBrowserCallbacks listener = null;
    /**
     * The last footer animation started, kept so the next call can end it first.
     */
    private AnimatorSet footerAnimator;

    /**
     * A saved state is applied only through a LinearLayoutManager, which includes the grid
     * managers. With any other manager it is ignored.
     */
    private void restoreScrollPosition(ScrollState scroll) {
        if (scroll == null) {
            // With no saved state the list goes to the top.
            recyclerView.scrollToPosition(0);
        } else {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                // Uses the offset as the item's distance from the list's top edge. Positions
                // captured by captureScrollPosition carry whatever offset ScrollState defaults to.
                llm.scrollToPositionWithOffset(scroll.getPosition(), scroll.getOffset());
            }
        }
    }

    /**
     * columnWidthRes is a dimension resource id, resolved here to pixels for the column width. It
     * is not a pixel value.
     */
    private LinearLayoutManager createGridLayoutManager(int columnWidthRes) {
        // Starts with one span; the column width in pixels is handed to GridLayoutManagerEx.
        GridLayoutManagerEx mgr = new GridLayoutManagerEx(getActivity(), 1);
        mgr.setColumnWidth(getResources().getDimensionPixelSize(columnWidthRes));
        // The shared lookup reads the manager's span count when it runs, so full-width items
        // follow whatever span count the grid has at that moment.
        mgr.setSpanSizeLookup(spanSizeLookup);
        return mgr;
    }

    /**
     * onAttach falls back to a no-op implementation when the host does not implement this, so
     * listener is never null once attached. In that case canSelectDirectory returns false.
     */
    public interface FileBrowserCallbacks {
        void onBookmarkSaved();
        void onOpenWith(FileEntry file, boolean chooserEnabled);
        void onFileClicked(FileEntry file);
        boolean canSelectDirectory(FileEntry file);
        void onLocationChanged(BrowseState location);
    }

    /**
     * Records only the position. Focus name and offset keep their ScrollState defaults. The cast
     * needs a layout manager to be set already, which applyViewMode does from setupViews.
     */
    private ScrollState captureScrollPosition() {
        ScrollState scroll = new ScrollState();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This is -1 (RecyclerView.NO_POSITION) when no item is visible, for example on an empty
        // list.
        scroll.setPosition(layoutManager.findFirstVisibleItemPosition());
        return scroll;
    }

    protected boolean hasStoragePermission() {
        return PermissionUtil.hasStoragePermission(getActivity());
    }

    /**
     * Does nothing until a directory is set from arguments or saved state. This first location is
     * not pushed to history.
     */
    public void loadCurrentDirectory() {
        FileEntry directory = currentDirectory;
        if (directory != null) {
            // Even when changeDirectory returns false because the folder is already shown, the
            // reload below still runs.
            changeDirectory(directory, false);
            // A fresh read with the list starting at the top.
            reload(true);
        }
    }

    /**
     * With fromCache false, entries stored on the location are dropped first. Any running task is
     * aborted before the new one starts, so loadTask always refers to the latest load.
     */
    public void loadDirectory(boolean fromCache, ScrollState scroll) {
        if (currentLocation == null) {
            return;
        }
        if (!fromCache) {
            // Cached entries are dropped so DirectoryLoader reads again instead of returning them.
            currentLocation.clearEntries();
        }
        // Example: a search with no entries and no spinner turns the spinner on here, giving 400 +
        // 600 = 1000 ms. A swipe refresh already in progress gives 600 ms, and any other case
        // gives 0.
        int delay = 0;
        if (currentLocation.isSearch() || currentLocation.isCacheable()) {
            if (!currentLocation.hasEntries() && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
                delay = 400;
            }
        }

        if (refreshLayout.isRefreshing()) {
            delay += 600;
        }

        if (loadTask != null) {
            // The aborted task never reaches onLoadFinished, so a stale listing cannot overwrite
            // the new one. A search it was running still reports through onSearchFinished, which
            // ignores cancelled searches.
            loadTask.abort();
        }
        loadTask = createLoadTask(scroll, delay);
        // THREAD_POOL_EXECUTOR lets the load run beside other AsyncTasks instead of queueing on
        // the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentLocation);
    }

    /**
     * The scroll state travels as the task tag and is read back in onLoadFinished.
     */
    protected DirectoryLoader createLoadTask(ScrollState scroll, int delay) {
        // The hidden-files setting is read when the task is made, so a later change takes effect
        // only with a new load, which refreshSettings starts.
        DirectoryLoader task = new DirectoryLoader(this, preferences.isShowHidden(), delay);
        task.setTag(scroll);
        return task;
    }

    public boolean handleBackPress() {
        // False means the history is used up, so the host can handle back itself.
        return popHistory();
    }

    /**
     * The child's display name becomes the focus name, so once the parent loads, the list is
     * positioned on the folder just left. Does nothing at root or when there is no parent.
     */
    public void navigateUp() {
        if (currentLocation == null || isAtRoot()) {
            return;
        }
        FileEntry current = currentLocation.getDirectory();
        FileEntry parent = current.getParent();
        if (parent != null) {
            ScrollState scroll = new ScrollState();
            // Read before changeDirectory replaces currentLocation, because after that call
            // getDirectory would return the parent.
            scroll.setFocusName(currentLocation.getDirectory().getDisplayName());
            // History is pushed, so back returns to the folder just left.
            changeDirectory(parent, true);
            loadDirectory(true, scroll);
        }
    }

    /**
     * Skips history entries whose directory no longer exists, recursing until one exists or the
     * stack is empty, and returns false only then. The restored location is not pushed again, and
     * its cached entries are kept.
     */
    protected boolean popHistory() {
        if (!history.canPop()) {
            return false;
        }
        HistoryEntry previous = history.pop(true);
        BrowseState location = previous.getLocation();
        // An entry whose folder is gone has already been popped, so it is dropped for good.
        if (location.getDirectory().exists()) {
            changeLocation(location, false);
            loadDirectory(true, previous.getScrollState());
            return true;
        }
        // Each call pops one entry, so the recursion ends at the latest when the stack is empty.
        return popHistory();
    }

    /**
     * Needs adapter and emptyView, so it is only valid once views are set up.
     */
    protected void clearLocation() {
        currentLocation = null;
        history.clear();
        resetList();
    }

    protected void notifyLocationChanged() {
        if (listener != null && currentLocation != null) {
            listener.onLocationChanged(currentLocation);
        }
    }

    protected void resetList() {
        adapter.clear();
        adapter.notifyDataSetChanged();
        // Hidden so an old empty-folder message does not show while the next load runs.
        emptyView.setVisibility(View.GONE);
    }

    protected FileListAdapter createAdapter() {
        // Subclasses override this to use another adapter.
        return new ThumbnailAdapter(getActivity());
    }

    /**
     * Root means no parent or an empty id. With no location it reports false, not root.
     */
    protected boolean isAtRoot() {
        if (currentLocation == null || currentLocation.getDirectory() == null) {
            return false;
        }
        FileEntry location = currentLocation.getDirectory();
        // For example, a folder with a parent but an empty id still counts as root, so navigateUp
        // does nothing there.
        return location.getParent() == null ||
            TextUtils.isEmpty(location.getId());
    }

    public void refreshSettings() {
        // Read before the preferences are replaced, so a toggled hidden-files setting can be
        // detected.
        boolean wasShowHidden = preferences.isShowHidden();
        preferences = AppPreferences.getInstance(getActivity());
        adapter.setPreferences(preferences);

        if (currentLocation != null) {
            // Read again because the view mode or sort settings may have changed.
            viewState = ConfigService.getInstance()
                .getConfig(getActivity(), currentLocation.getDirectory());
            // applyViewMode returns early when the mode has not changed, so this is cheap in the
            // common case.
            applyViewMode(viewState.getViewMode());
            boolean notSearch = !currentLocation.isSearch();
            // Showing or hiding hidden files needs a fresh load for normal folders. Search results
            // and unchanged settings are only re-sorted in place.
            boolean resetList =
                wasShowHidden != preferences.isShowHidden() && notSearch;

            if (resetList) {
                reload(false);
            } else {
                Comparator<FileEntry> c = FileComparators
                    .create(viewState.getSortKey(), viewState.getSortOrder());
                adapter.sort(c);
                // Sorting changes the order of items, so the whole list is refreshed.
                adapter.notifyDataSetChanged();
            }
        }
        // Runs even with no location, so the up button follows the setting at all times.
        fabUp.setVisibility(
            preferences.isShowUpButton() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFinished(DirectoryLoader task, List<FileEntry> result) {
        // Cleared before the isAdded check, so a task finishing after detach does not stay
        // referenced.
        loadTask = null;
        if (!isAdded()) {
            return;
        }

        // Only search and cacheable locations store the result. It stays until a load with
        // fromCache false clears it.
        if (currentLocation.isSearch() || currentLocation.isCacheable()) {
            currentLocation.setEntries(result);
        }

        adapter.clear();
        // Tags set by createLoadTask carry a ScrollState or null.
        ScrollState scroll = (ScrollState) task.getTag();
        String focusedName = scroll == null ? null : scroll.getFocusName();
        // A null result means the folder could not be read. The list stays empty and a toast is
        // shown.
        if (result != null) {
            FileEntry focusedEntry = null;
            for (FileEntry file : result) {
                adapter.add(file);
                // The first entry whose display name matches the focus name wins.
                if (focusedEntry == null && focusedName != null) {
                    String name = file.getDisplayName();
                    if (focusedName.equals(name)) {
                        focusedEntry = file;
                    }
                }
            }

            Comparator<FileEntry> c = FileComparators
                .create(viewState.getSortKey(), viewState.getSortOrder());
            // The sort is applied here, on the main thread, so any order the loader produced is
            // replaced by the folder's sort settings.
            adapter.sort(c);
            adapter.notifyDataSetChanged();
            // The position is looked up after sorting because sorting moves entries.
            if (focusedEntry != null) {
                // The saved position is replaced. For example, if the folder just left, "Music",
                // ends up at index 7 after sorting, the list scrolls to item 7.
                scroll.setPosition(adapter.getPosition(focusedEntry));
            }
            restoreScrollPosition(scroll);
        } else {
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.can_not_access,
                Toast.LENGTH_SHORT).show();
        }
        updateEmptyView();
        // The spinner is stopped here for both a success and a failure.
        refreshLayout.setRefreshing(false);

        // The view's alpha starts from 0, so the list briefly flashes out even when the same
        // folder is reloaded.
        fadeInContent();
    }

    /**
     * Starts from fully transparent, so every finished load fades the content in again.
     */
    protected void fadeInContent() {
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(AnimationUtils.loadInterpolator(getActivity(),
            android.R.interpolator.fast_out_slow_in));
        set.setDuration(getResources().getInteger(
            android.R.integer.config_longAnimTime));
        set.playTogether(ObjectAnimator.ofFloat(contentView, View.ALPHA,
            0.0f, 1.0f));
        set.start();
    }

    private void updateEmptyView() {
        // Searches leave the empty view blank. Their outcome is reported by the toast in
        // onSearchFinished.
        if (currentLocation.isSearch()) {
            emptyView.setText("");
        } else {
            emptyView.setText(R.string.empty_folder);
        }
        // Only shown when the adapter is empty, so a failed read and an empty folder look the same
        // here apart from the toast.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Always a fresh read. skipScroll true discards the current scroll position.
     */
    public void reload(boolean skipScroll) {
        // The cache is always bypassed. reload(false) keeps the current position, and reload(true)
        // goes back to the top.
        reloadKeepingScroll(false, skipScroll);
    }

    public void reloadKeepingScroll(boolean fromCache, boolean skipScroll) {
        ScrollState state = null;
        if (!skipScroll) {
            // Needs a layout manager already set on the list.
            state = captureScrollPosition();
        }
        loadDirectory(fromCache, state);
    }

    /**
     * Returns false and changes nothing when the directory is the same. History is pushed before
     * currentLocation is replaced, so the entry keeps the old location and its scroll. Nothing is
     * loaded here; callers follow with reload or loadDirectory.
     */
    public boolean changeLocation(BrowseState location, boolean saveHistory) {
        if (!isDifferentLocation(location)) {
            return false;
        }
        if (currentLocation != null && saveHistory) {
            // Save current location to the history
            createHistoryEntry(currentLocation);
        }
        currentLocation = location;
        viewState = ConfigService.getInstance()
            .getConfig(getActivity(), currentLocation.getDirectory());
        // Reset before the view mode is applied, so the new manager starts on an empty adapter.
        resetList();
        applyViewMode(viewState.getViewMode());
        notifyLocationChanged();
        return true;
    }

    protected boolean isDifferentLocation(BrowseState location) {
        // Compares directories only, through isSame.
        return (currentLocation == null
            || !currentLocation.getDirectory().isSame(location.getDirectory()));
    }

    protected HistoryEntry createHistoryEntry(BrowseState location) {
        HistoryEntry previous = new HistoryEntry();
        previous.setLocation(location);
        previous.setScrollState(captureScrollPosition());
        history.push(previous);
        return previous;
    }

    public boolean changeDirectory(FileEntry dir, boolean saveHistory) {
        return changeLocation(new BrowseState(dir, null), saveHistory);
    }

    // Callback from the adapter
    @Override
    public boolean onItemLongClick(int position) {
        // A position with no item gives null, and the long click is then not consumed.
        FileEntry file = adapter.getItem(position);
        // The long click is consumed only when the host allows selecting this entry.
        return file != null && isSelectable(file);
    }

    // Callback from the adapter
    @Override
    public void onItemClick(int position) {
        FileEntry file = adapter.getItem(position);
        if (file == null) {
            return;
        }
        // Folders open inside this fragment and other files go to the host.
        if (file.isDirectory()) {
            openDirectory(file);
        } else {
            notifyFileClicked(file);
        }
    }

    protected void openDirectory(FileEntry dir) {
        // The folder left is pushed to history, then the new one is read fresh from the top.
        changeDirectory(dir, true);
        reload(true);
    }

    protected void notifyFileClicked(FileEntry file) {
        // listener is set in onAttach, so this needs the fragment to be attached.
        listener.onFileClicked(file);
    }

    protected boolean isSelectable(FileEntry file) {
        return listener.canSelectDirectory(file);
    }

    public void setCurrentDirectory(FileEntry directory) {
        this.currentDirectory = directory;
    }

    @Override
    public void onRefresh() {
        // The directory entry is refreshed before the read, so the reload sees its current state.
        if (currentLocation != null && currentLocation.getDirectory() != null) {
            currentLocation.getDirectory().refresh();
        }
        reload(true);
    }

    @Override
    public void onSearchFinished(int matches, boolean canceled, boolean stopped) {
        // Cancelled searches and detached fragments show nothing. A stopped search takes
        // precedence over the match count.
        if (canceled || !isAdded()) {
            return;
        }
        String message;
        if (stopped) {
            message = getString(R.string.msg_search_stopped_many);
        } else if (matches > 0) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            message = getResources()
                .getQuantityString(R.plurals.search_found, matches, matches);
        } else {
            message = getString(R.string.msg_search_not_found);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShowProgress() {
        animateFooter(true);
    }

    @Override
    public void onHideProgress() {
        animateFooter(false);
    }

    /**
     * Translation 0 means shown, and snack-bar height means pushed below the bottom. A running
     * animation is ended first, so a hide right after a show still hides. Returns early when
     * already in the requested state, so repeated calls do not restart the animation.
     */
    protected void animateFooter(boolean visible) {
        int height = getResources().getDimensionPixelSize(R.dimen.snack_bar_height);
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (footerAnimator != null) {
            // end() jumps a running animation to its final value, so the check below sees 0 or the
            // full height, never a value in between.
            footerAnimator.end();
        }
        float translation = footerView.getTranslationY();
        // For example, a translation of 0 with visible true, or the full height with visible
        // false, returns here without animating.
        if ((translation == 0) == visible) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(AnimationUtils.loadInterpolator(getActivity(),
            android.R.interpolator.fast_out_slow_in));
        set.setDuration(duration);
        set.playTogether(ObjectAnimator.ofFloat(footerView, View.TRANSLATION_Y, visible
            ? 0 : height));
        footerAnimator = set;
        set.start();
    }

    protected void applyViewMode(int viewMode) {
        // The mode lives as a tag on the RecyclerView. A recreated view has no tag, so the manager
        // is always rebuilt after view recreation.
        Object prevMode = recyclerView.getTag(R.id.view_mode);
        // The stored tag is an Integer, so it is unboxed before comparing.
        if (prevMode != null && ((Integer) prevMode == viewMode)) {
            return;
        }
        recyclerView.setTag(R.id.view_mode, viewMode);
        // The adapter is told first so it can pick item layouts for the new mode.
        adapter.setViewMode(viewMode);
        LinearLayoutManager manager =
            (LinearLayoutManager) recyclerView.getLayoutManager();
        int scrollPos = 0;
        if (manager != null) {
            // The first visible item is kept so the new layout opens at the same place.
            scrollPos = manager.findFirstVisibleItemPosition();
        }
        int left = 0;
        // Mode 2 is a grid of grid-size columns with start padding, mode 0 a grid of list-size
        // columns, and anything else a plain linear list.
        if (viewMode == 2) {
            manager = createGridLayoutManager(R.dimen.grid_item_size);
            left = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        } else if (viewMode == 0) {
            manager = createGridLayoutManager(R.dimen.list_item_size);
        } else {
            manager = new LinearLayoutManager(getActivity());
        }

        // Only the start padding changes with the mode. Top and end are set to 0 and bottom keeps
        // its value.
        recyclerView.setPaddingRelative(left, 0, 0,
            recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(manager);
        // Set again after the manager swap so the new manager lays out the items.
        recyclerView.setAdapter(adapter);
        // Skips -1, which an empty list gives.
        if (scrollPos >= 0) {
            manager.scrollToPosition(scrollPos);
        }
    }

    /**
     * A load still running on the retained instance shows the spinner again. The adapter survives
     * view recreation and only reloads its resources. applyViewMode must run before any load so
     * captureScrollPosition has a manager.
     */
    protected void setupViews() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        // The accent color is used for all three spinner colors, so the spinner has one color.
        int accentColor = typedValue.data;
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(accentColor, accentColor, accentColor);
        refreshLayout.setSwipeChildren(android.R.id.list, android.R.id.empty);
        if (loadTask != null) {
            refreshLayout.setRefreshing(true);
        }

        if (adapter == null) {
            adapter = createAdapter();
            adapter.setPreferences(preferences);
            adapter.setOnItemClickListener(this);
        } else {
            // A retained adapter is given the new activity to reload its resources.
            adapter.initResources(getActivity());
        }
        recyclerView.setHasFixedSize(true);
        // No item animator, so swapping the whole list does not animate each item.
        recyclerView.setItemAnimator(null);
        applyViewMode(viewState.getViewMode());

        // The first load waits for storage permission. An existing location is only re-announced
        // to the host.
        if (currentLocation == null) {
            // Without permission nothing loads here; a later call to loadCurrentDirectory has to
            // start it.
            if (hasStoragePermission()) {
                loadCurrentDirectory();
            }
        } else {
            notifyLocationChanged();
            // The retained adapter still holds the entries, so only the empty view needs updating.
            updateEmptyView();
        }

        // The main floating button always starts hidden here.
        fab.setVisibility(View.GONE);
        fabUp.setVisibility(preferences.isShowUpButton() ? View.VISIBLE : View.GONE);
        fabUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navigateUp();
            }
        });
    }

    /**
     * Adds the progress fragment only when none is present, since a recreated activity already
     * restores it.
     */
    protected void showProgressFragment() {
        Fragment f = getFragmentManager().findFragmentById(R.id.progress);
        if (f == null) {
            f = new ProgressFragment();
            // The target lets the progress fragment find this fragment, which implements
            // ProgressListener.
            f.setTargetFragment(this, 0);
            getFragmentManager().beginTransaction()
                .replace(R.id.progress, f).commit();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Read here so preferences exist before onCreate and setupViews use them.
        preferences = AppPreferences.getInstance(context);
        // Falls back to a no-op listener when the host does not implement FileBrowserCallbacks.
        listener = context instanceof FileBrowserCallbacks
            ? (FileBrowserCallbacks) context
            : new FileBrowserCallbacks(){

                @Override
                public void onBookmarkSaved()
                {
                }

                @Override
                public boolean canSelectDirectory(FileEntry file)
                {
                    return false;
                }

                @Override
                public void onOpenWith(FileEntry file, boolean chooserEnabled)
                {
                }

                @Override
                public void onLocationChanged(BrowseState location)
                {
                }

                @Override
                public void onFileClicked(FileEntry file)
                {
                }
            };
        // The result is not kept
        FileListListener mainListener = context instanceof FileListListener
            ? (FileListListener) context
            : new FileListListener(){

                @Override
                public void onBrowseStateChanged(BrowseState state)
                {
                }

                @Override
                public void onSettingsChanged()
                {
                }

                @Override
                public FileEntry getCurrentFile()
                {
                    return null;
                }};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes. Arguments take precedence over saved state.
        // viewState holds the default config until a location is set.
        setRetainInstance(true);
        Bundle args = getArguments();
        // The key "directory" is used both here and in onSaveInstanceState.
        if (args != null && args.containsKey("directory")) {
            setCurrentDirectory(args.getParcelable("directory"));
        } else if (savedInstanceState != null
                && savedInstanceState.containsKey("directory")) {
            setCurrentDirectory(savedInstanceState.getParcelable("directory"));
        }
        // Start with the default config.
        viewState = ConfigService.getInstance()
            .getConfig(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the retained adapter from the old view. A null recyclerView also makes
        // spanSizeLookup return 1.
        if (recyclerView != null) {
            // The retained adapter would otherwise stay attached to the destroyed view.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The load is aborted but kept, so setupViews shows the spinner for it and onResume runs
        // it again.
        if (loadTask != null) {
            // The spinner is turned off here. setupViews turns it on again when it finds loadTask
            // set.
            refreshLayout.setRefreshing(false);
            loadTask.abort();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCancelled tells a load aborted by onPause apart from one still running. The restart
        // keeps cached entries and the same scroll tag.
        if (loadTask != null && loadTask.isCancelled()) {
            loadDirectory(true, (ScrollState) loadTask.getTag());
        }
        // The footer starts hidden below the bottom edge, so animateFooter(true) has something to
        // reveal.
        int height = getResources().getDimensionPixelSize(R.dimen.snack_bar_height);
        footerView.setTranslationY(height);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDirectory != null) {
            outState.putParcelable("directory", currentDirectory);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(android.R.id.content);
        recyclerView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        refreshLayout = view.findViewById(R.id.refresh);
        footerView = view.findViewById(R.id.footer);
        fab = view.findViewById(R.id.fab);
        fabUp = view.findViewById(R.id.fab_up);

        // The progress fragment is added before setupViews, so its container is ready while the
        // list loads.
        showProgressFragment();
        // All view fields must be found before setupViews uses them.
        setupViews();
    }
}
