/*
 * Main browsing screen: a directory list in R.id.content, a collapsible hierarchy or breadcrumb
 * panel above it, and a start-side drawer. onCreate sets up the toolbar and cover listeners and
 * shows the directory fragment, with a start directory only when storage permission is already
 * granted; onPermissionGranted later gives the file fragment that directory and loads it. Tapping
 * the title slides the panel down with a cover behind it, and the cover, Back or a location change
 * slides it back up. Files open through openFile, which picks a type dialog, a package install or
 * a view intent from the MIME type, and replies to that view intent can navigate or refresh the
 * list.
 */
package jp.norrilor.brits.android.filer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;

import java.io.File;

import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.ui.bookmark.BookmarkFragment;
import jp.norrilor.brits.android.filer.ui.file.BreadcrumbFragment;
import jp.norrilor.brits.android.filer.ui.file.DirectoryFragment;
import jp.norrilor.brits.android.filer.ui.file.FileBrowserFragment;
import jp.norrilor.brits.android.filer.ui.file.FileHierarchyFragment;
import jp.norrilor.brits.android.filer.ui.file.FileListFragment;
import jp.norrilor.brits.android.filer.ui.storage.StorageFragment;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class FileListActivity extends DrawerFileActivity implements FileListFragment.PositionListener {

    /**
     * Created in initDrawer only when a drawer layout exists and null otherwise, so every use
     * checks it first.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The title is hidden and the up arrow replaced by the menu icon; the home button then toggles
     * the drawer in onOptionsItemSelected.
     */
    private void setupActionBar() {
        setActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setTitle(null);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    private void toggleCoverVisibility() {
        animateHierarchy(!isCoverVisible());
    }

    /**
     * Asks the system installer for the package at uri, granting it read access to the uri; a
     * toast is shown when no app handles the intent.
     */
    private void installPackage(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses by MIME type: a null or empty type asks the user for one, the APK type goes to the
     * installer, anything else to a view intent. E.g. an entry with no known type lands in
     * showFileTypeDialog, whose choice comes back through onDialogButtonClicked with a real MIME
     * type.
     */
    private void openFile(Uri uri, String mime, boolean chooserEnabled) {
        if (TextUtils.isEmpty(mime)) {
            showFileTypeDialog(uri, chooserEnabled);
        } else if (mime.equals("application/vnd.android.package-archive")) {
            installPackage(uri);
        } else {
            startViewIntent(uri, mime, chooserEnabled);
        }
    }

    /**
     * The uri and chooser flag travel in the dialog's argument bundle under "file" and
     * "app_choose", and are read back in onDialogButtonClicked for the "file_select" tag.
     */
    private void showFileTypeDialog(Uri file, boolean appChoose) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        Bundle bundle = new Bundle();
        bundle.putParcelable("file", file);
        bundle.putBoolean("app_choose", appChoose);
        builder.setArguments(bundle);
        builder.setTitle(getString(R.string.file_type));
        builder.setItems(getResources().getTextArray(R.array.file_types));
        builder.build().show(getFragmentManager(), "file_select");
    }

    /**
     * Slides the hierarchy panel and the content together. getItemCount is used as the row count:
     * for 1 to 3 rows, viewHeight = listHeight * count + 2 * list_padding; otherwise it is the
     * full hierarchyHeight.
     */
    private void animateHierarchy(boolean visible) {
        View hierarchyView = findViewById(R.id.file_hierarchy);
        View contentView = findViewById(R.id.content);
        View coverView = findViewById(R.id.container_cover);
        View spinnerView = findViewById(R.id.spinner_triangle);
        // A layout without a cover has no panel to slide, so nothing happens.
        if (coverView == null) {
            return;
        }
        int hierarchyHeight = getResources().getDimensionPixelSize(R.dimen.hierarchy_height);
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        int viewHeight = hierarchyHeight;

        FileListFragment fragment = getFileHierarchyFragment();
        if (fragment != null) {
            int count = fragment.getItemCount();
            int listHeight = getResources().getDimensionPixelSize(R.dimen.list_height);
            int padding = getResources().getDimensionPixelSize(R.dimen.list_padding) * 2;
            // E.g. 2 rows with list_height 48 px and list_padding 8 px give 48 * 2 + 16 = 112, so
            // the content moves down 112 px and the panel stops at 112 - hierarchyHeight; 0 rows
            // or 4 and more keep the full height.
            if (count > 0 && count < 4) {
                viewHeight = listHeight * count + padding;
            }
        }

        boolean shownOriginal = isCoverVisible();

        // Nothing animates when the cover already matches the requested state, so the repeated
        // close calls from onLocationChanged and the cover do no harm.
        if (shownOriginal == visible) {
            // do nothing
        } else {
            // The cover's visibility is the state that isCoverVisible reads; it changes at once
            // while the views animate.
            coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in));
            set.setDuration(duration);
            // Closed, the panel sits at -hierarchyHeight, fully above its slot, with the content
            // at 0; open, the spinner triangle is turned -180 degrees.
            set.playTogether(
                    ObjectAnimator.ofFloat(hierarchyView, View.TRANSLATION_Y, visible ? viewHeight - hierarchyHeight
                            : -hierarchyHeight),
                    ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, visible ? viewHeight : 0),
                    ObjectAnimator.ofFloat(spinnerView, View.ROTATION, visible ? -180 : 0)
            );
            set.start();
        }
    }

    private void startViewIntent(Uri uri, String mime, boolean chooserEnabled) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            if (chooserEnabled || mime.equals("*/*")) {
                startActivityForResult(Intent.createChooser(intent, null), 3);
            } else {
                startActivityForResult(intent, 3);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The title tap target and the spinner triangle are switched together; nothing changes if the
     * layout lacks either view.
     */
    private void updateTitleState(boolean enabled) {
        View titleContainer = findViewById(R.id.title_container);
        View spinnerView = findViewById(R.id.spinner_triangle);
        if (titleContainer != null && spinnerView != null) {
            titleContainer.setEnabled(enabled);
            spinnerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The panel always gets a new fragment: a file_hierarchy tag of "bread" selects breadcrumbs,
     * any other tag the hierarchy list. The directory fragment is only created while the content
     * slot is empty, so an existing one keeps its directory, and executePendingTransactions runs
     * the commits at once so the fragment getters find them.
     */
    private void showDirectory(FileEntry file) {
        FragmentManager fm = getFragmentManager();
        boolean isBread = findViewById(R.id.file_hierarchy).getTag().equals("bread");
        if (isBread) {
            fm.beginTransaction().replace(R.id.file_hierarchy, new BreadcrumbFragment()).commit();
        } else {
            fm.beginTransaction().replace(R.id.file_hierarchy, new FileHierarchyFragment()).commit();
        }
        boolean firstTime = fm.findFragmentById(R.id.content) == null;
        if (firstTime) {
            DirectoryFragment fragment = DirectoryFragment.newInstance(file);
            fm.beginTransaction().replace(R.id.content, fragment).commit();
        }
        fm.executePendingTransactions();
    }

    private boolean isCoverVisible() {
        View coverView = findViewById(R.id.container_cover);
        // False when the layout has no cover view.
        return coverView != null ? coverView.getVisibility() == View.VISIBLE : false;
    }

    /**
     * Order of preference: a fully accessible file from an ACTION_VIEW intent, then the saved
     * startup directory if fully accessible, then a resolver built from the saved startup path
     * with no access check. If that path is empty, whatever getStartupDirectory returned is given
     * back even though it failed the check.
     */
    private FileEntry getInitialDirectory() {
        FileEntry file = null;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                file = getFileFromIntent(intent);
            }
        }
        if (FileUtils.isFullyAccessible(file)) {
            return file;
        }
        file = preferences.getStartupDirectory();
        if (FileUtils.isFullyAccessible(file)) {
            return file;
        }
        String path = preferences.getStartupPath();
        if (!TextUtils.isEmpty(path)) {
            file = new DocumentUriResolver(new File(path));
        }
        return file;
    }

    private void refreshBookmarks() {
        BookmarkFragment fragment = getBookmarkFragment();
        if (fragment != null) {
            fragment.reload();
        }
    }

    private void scrollToTop() {
        FileBrowserFragment fragment = getFileFragment();
        if (fragment != null) fragment.scrollToTop();
    }

    @Override
    public void onBookmarkSaved() {
        super.onBookmarkSaved();
        refreshBookmarks();
    }

    @Override
    public void onDialogButtonClicked(String tag, Bundle params, int which, boolean checked) {
        super.onDialogButtonClicked(tag, params, which, checked);
        if (tag.equals("file_select")) {
            // A negative which is ignored; otherwise it indexes file_type_mime_types, so that
            // array must line up with the file_types labels offered in the dialog.
            if (which >= 0) {
                Uri uri = params.getParcelable("file");
                boolean appChoose = params.getBoolean("app_choose");
                String[] mimeTypes = getResources().getStringArray(R.array.file_type_mime_types);
                if (uri != null) {
                    openFile(uri, mimeTypes[which], appChoose);
                }
            }
        }
    }

    @Override
    public void onBrowseStateChanged(BrowseState browseState) {
        super.onBrowseStateChanged(browseState);
        // The start drawer is closed whenever the browse state changes while it is visible.
        if (drawerLayout != null && drawerLayout.isDrawerVisible(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onOpenWith(FileEntry file, boolean chooserEnabled) {
        openFile(file.toUri(this), file.getMimeType(), chooserEnabled);
    }

    /**
     * Keeps the storage selection and the panel's directory in step with the new location, then
     * closes the panel.
     */
    @Override
    public void onLocationChanged(BrowseState state) {
        super.onLocationChanged(state);
        StorageFragment storageFragment = getStorageFragment();
        if (storageFragment != null) {
            storageFragment.onSelectionChanged(state);
        }
        FileListFragment fragment = getFileHierarchyFragment();
        if (fragment != null) {
            fragment.setDirectory(state.getDirectory());
        }
        animateHierarchy(false);
    }

    @Override
    public void onFileClicked(FileEntry file) {
        // Plain taps follow the user's chooser setting, while onOpenWith passes its own flag.
        openFile(file.toUri(this), file.getMimeType(), preferences.isChooserEnabled());
    }

    @Override
    public void onItemCountChanged(int count) {
        // The title and its spinner are enabled only while the panel has rows.
        updateTitleState(count > 0);
    }

    @Override
    public void finish() {
        // Every call to finish() shows the exit confirmation first when the preference asks for
        // it.
        if (preferences.shouldConfirmExit()) {
            showExitConfirmation();
        } else {
            finishWithoutConfirm();
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        // Covers an onCreate that ran without permission: the file fragment now gets the start
        // directory and loads it.
        FileBrowserFragment fragment = getFileFragment();
        if (fragment != null) {
            fragment.setCurrentDirectory(getInitialDirectory());
            fragment.loadCurrentDirectory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is handled while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Only request code 3, the view intent, with RESULT_OK is handled. An ACTION_VIEW reply
        // moves to its file if that file is fully accessible and reloads when the change succeeds;
        // the custom ACTION_REFRESH reply reloads the list with its scroll kept.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            String action = data.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                FileEntry file = getFileFromIntent(data);
                FileBrowserFragment fragment = getFileFragment();
                if (FileUtils.isFullyAccessible(file) && fragment != null) {
                    if (fragment.changeDirectory(file, true)) fragment.reload(true);
                }
            } else if (action != null && action.equals("jp.norrilor.brits.android.filer.ACTION_REFRESH")) {
                FileBrowserFragment fragment = getFileFragment();
                if (fragment != null) {
                    fragment.reloadKeepingScroll(false, false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel, but only while the drawer is closed; otherwise the base
        // class handles it.
        if (isCoverVisible() && !isDrawerOpen()) {
            animateHierarchy(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes, and sync after creation in
        // onPostCreate, to keep its state right.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setupActionBar();
        setupCoverListeners();
        boolean enabled = checkStoragePermission();
        FileEntry file = enabled ? getInitialDirectory() : null;
        showDirectory(file);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a drawer present, home toggles it; without one the base class handles home.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            toggleDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onMediaChanged() {
        super.onMediaChanged();
        refreshBookmarks();
    }

    @Override
    protected void initDrawer() {
        super.initDrawer();
        if (drawerLayout == null) {
            return;
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_bookmark, R.string.close_bookmark);
        // Turning the indicator off keeps the toolbar's own ic_menu icon; the toggle is still
        // added as a listener so it tracks the drawer's state.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * These getters return null when the fragment is absent from the current layout, and every
     * caller checks for that.
     */
    protected BookmarkFragment getBookmarkFragment() {
        return (BookmarkFragment) getFragmentManager().findFragmentById(R.id.bookmark_fragment);
    }

    protected FileListFragment getFileHierarchyFragment() {
        // Whatever fragment showDirectory put in file_hierarchy, breadcrumb or hierarchy list, is
        // returned as a FileListFragment.
        return (FileListFragment) getFragmentManager().findFragmentById(R.id.file_hierarchy);
    }

    protected StorageFragment getStorageFragment() {
        return (StorageFragment) getFragmentManager().findFragmentById(R.id.storage_fragment);
    }

    /**
     * A title tap toggles the panel, a long press scrolls the list to the top, and a tap on the
     * cover closes the panel. The panel starts shifted up by hierarchyHeight, the same closed
     * position that animateHierarchy uses, so it is out of view before the first animation.
     */
    protected void setupCoverListeners() {
        View titleContainer = findViewById(R.id.title_container);
        View cover = findViewById(R.id.container_cover);
        if (titleContainer != null && cover != null) {
            // set listener
            titleContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleCoverVisibility();
                }
            });
            titleContainer.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    scrollToTop();
                    return true;
                }
            });

            cover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    animateHierarchy(false);
                }
            });

            // update hierarchy view
            int hierarchyHeight = getResources().getDimensionPixelSize(R.dimen.hierarchy_height);
            findViewById(R.id.file_hierarchy).setTranslationY(-hierarchyHeight);
        }
    }

}
