/*
 * Full-screen pager over the image files in the same directory as an opened file. loadInitialFile
 * takes the file from saved state or the launching intent, and showFileInPager fills the adapter
 * with that file's image siblings, jumps to it, and makes the caller finish the activity when the
 * file can't be placed. A tap on a page toggles full screen, which hides or shows the system bars
 * and the menu bar together. The current page's file is what getViewingFile reports and what is
 * saved across recreation.
 */
package jp.norrilor.brits.android.filer;

import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;

import jp.norrilor.brits.android.filer.pager.ImagePagerAdapter;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.ConfigService;
import jp.norrilor.brits.android.filer.service.sort.FileComparators;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ImageViewerActivity extends FileActivity {

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private View menuBar;
    private boolean fullScreen = false;

    /**
     * Saved state wins over the intent, so after recreation the last viewed page reopens rather
     * than the launching file. onPermissionGranted passes null, so only the intent is read there.
     */
    private void loadInitialFile(Bundle savedInstanceState) {
        FileEntry file = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("file")) {
            file = savedInstanceState.getParcelable("file");
        }
        if (file == null) {
            file = getFileFromIntent(getIntent());
        }
        if (file == null || !showFileInPager(file)) {
            // failed to load file
            finish();
        }
    }

    private void setFullScreen(boolean fullScreen) {
        // The field records the mode so that the next page tap can flip it.
        this.fullScreen = fullScreen;
        if (fullScreen) {
            hideSystemUi();
            menuBar.setVisibility(View.GONE);
        } else {
            showSystemUi();
            menuBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the pager with image siblings (CAT_IMAGE), skipping hidden ones unless the setting
     * allows them. With none the target file alone is shown; with two or more they sort by the
     * directory's config. Returns false when no item matches the file via isSame.
     */
    private boolean showFileInPager(FileEntry file) {
        viewPager.setVisibility(View.VISIBLE);
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        FileEntry parent = file.getParent();
        if (parent != null && parent.isDirectory()) {
            for (FileEntry f : parent.listChildren()) {
                if (FileUtils.getCategory(f) == FileUtils.CAT_IMAGE) {
                    if (preferences.isShowHidden() || !f.isHidden()) {
                        list.add(f);
                    }
                }
            }
        }
        if (list.size() == 0) {
            list.add(file);
        } else if (list.size() >= 2) {
            DirectoryConfig config = ConfigService.getInstance().getConfig(this, parent);
            Collections.sort(list, FileComparators.create(config.getSortKey(), config.getSortOrder()));
        }
        pagerAdapter.clear();
        boolean targetInList = false;
        int initialIndex = 0;
        // initialIndex takes the last matching position; if nothing matches it stays 0 and false
        // is returned, which makes loadInitialFile finish.
        for (FileEntry f : list) {
            pagerAdapter.addItem(f);
            if (f.isSame(file)) {
                initialIndex = pagerAdapter.getCount() - 1;
                targetInList = true;
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // Passing false jumps to the page without a scroll animation.
        viewPager.setCurrentItem(initialIndex, false);
        return targetInList;
    }

    private void setupViews() {
        pagerAdapter = new ImagePagerAdapter(this);
        pagerAdapter.setOnItemClickListener(pageClickListener);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        menuBar = findViewById(R.id.menu_bar);
        // pad the menu bar so that it stays clear of the system bars
        menuBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Top padding stays 0; only the left, right and bottom insets are applied, and the
                // insets are returned consumed.
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        0,
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    View.OnClickListener pageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setFullScreen(!fullScreen);
        }
    };

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        loadInitialFile(null);
    }

    @Override
    protected FileEntry getViewingFile() {
        // Null until setupViews has created the pager and its adapter.
        if (pagerAdapter != null && viewPager != null) {
            return pagerAdapter.getItem(viewPager.getCurrentItem());
        }
        return null;
    }

    @Override
    protected void closeActivity() {
        // With more than one page, the current page is removed instead of closing; with one page
        // or none the activity finishes.
        if (pagerAdapter != null && viewPager != null && pagerAdapter.getCount() > 1) {
            pagerAdapter.removeItem(viewPager.getCurrentItem());
            pagerAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        setupViews();
        // Without permission nothing loads here; onPermissionGranted loads later, from the intent
        // only.
        if (checkStoragePermission()) {
            loadInitialFile(savedInstanceState);
        }
        showSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "file", the key that loadInitialFile reads back.
        if (pagerAdapter != null && viewPager != null && pagerAdapter.getCount() > 0 && viewPager.getCurrentItem() >= 0) {
            FileEntry file = getViewingFile();
            if (file != null) {
                outState.putParcelable("file", file);
            }
        }
    }

}
