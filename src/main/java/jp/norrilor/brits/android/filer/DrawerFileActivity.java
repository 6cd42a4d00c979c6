/*
 * Abstract file-browsing activity that holds a FileBrowserFragment in R.id.content and a
 * ViewOptionFragment inside a DrawerLayout. Sort, layout, settings and browse-state callbacks are
 * passed on to the file fragment. onLocationChanged stores the current BrowseState, updates the
 * title and gives the directory to the option fragment. While resumed, a receiver for media mount,
 * unmount and eject is registered, and the file change observer is registered on resume and again
 * on each media change. Back and key presses go to the drawer first, then to the fragment, then to
 * default handling.
 */
package jp.norrilor.brits.android.filer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.service.FileChangeObserver;
import jp.norrilor.brits.android.filer.ui.file.BaseFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.FileBrowserFragment;
import jp.norrilor.brits.android.filer.ui.file.FileListListener;
import jp.norrilor.brits.android.filer.ui.file.ViewOptionFragment;
import jp.norrilor.brits.android.filer.util.FileUtils;

public abstract class DrawerFileActivity extends BaseActivity
	implements BaseFileListFragment.FileBrowserCallbacks, FileListListener, ViewOptionFragment.OptionListener{
	
	/**
	 * Last state passed to onLocationChanged; it backs getCurrentFile and stays null until the
	 * first location change.
	 */
	protected BrowseState browseState = null;
	/**
	 * Set by initDrawer and null when the layout has no R.id.drawer, which every drawer method
	 * checks for.
	 */
	protected DrawerLayout drawerLayout = null;

	private Handler handler = new Handler();
	/**
	 * Broadcasts are handled in onMediaChanged, which subclasses may override.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent){
			onMediaChanged();
		}
	};

	private void registerMediaObserver(){
		// Called on every onResume and every media broadcast, so it can run many times during the
		// activity's life.
		FileChangeObserver.getInstance(this).register(this);
	}

	@Override
	public void onBookmarkSaved(){
	}

	@Override
	public void onSortChanged(int sortKey, int sortOrder){
		FileBrowserFragment fragment = getFileFragment();
		if(fragment != null){
			fragment.onSortChanged(sortKey, sortOrder);
		}
	}

	@Override
	public void onBrowseStateChanged(BrowseState state){
		FileBrowserFragment fragment = getFileFragment();
		if(fragment == null){
			return;
		}
		// The list is reloaded only when changeLocation returns true.
		boolean updated = fragment.changeLocation(state, true);
		if(updated){
			fragment.reload(true);
		}
	}

	@Override
	public void onOpenWith(FileEntry file, boolean chooserEnabled){
	}

	@Override
	public boolean canSelectDirectory(FileEntry dir){
		// No directory is selectable in this base class. Subclasses that pick folders override
		// this.
		return false;
	}

	@Override
	public FileEntry getCurrentFile(){
		if(browseState != null){
			return browseState.getDirectory();
		}
		return null;
	}
	
	@Override
	public void onLocationChanged(BrowseState state){
		browseState =  state;

		//Update title
		TextView titleText = findViewById(R.id.title_text);
		// A search state shows the fixed search title instead of a directory title. The code
		// assumes the layout has R.id.title_text.
		if(state.isSearch()){
			titleText.setText(R.string.search);
		}else{
			titleText.setText(FileUtils.getDisplayTitle(this, state.getDirectory()));
		}

		ViewOptionFragment optionFragment = getViewOptionFragment();
		if(optionFragment != null){
			optionFragment.setDirectory(state.getDirectory());
		}
	}
	
	@Override
	public void onFileClicked(FileEntry file){
	}

	/** Override this method to change target layout */
	protected int getLayoutId(){
		return R.layout.activity_file_list;
	}

	protected FileBrowserFragment getFileFragment(){
		// Returns null before a fragment is attached. The cast throws if the fragment in
		// R.id.content is of another type.
		return (FileBrowserFragment) getFragmentManager().findFragmentById(R.id.content);
	}

	@Override
	public void onActionModeFinished(ActionMode actionMode){
		super.onActionModeFinished(actionMode);
		// Unlock the drawer when action mode ends
		if(drawerLayout != null){
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void onActionModeStarted(ActionMode actionMode){
		super.onActionModeStarted(actionMode);
		// Keep the drawer closed while in action mode
		if(drawerLayout != null){
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	public void onBackPressed(){
		// Back first closes an open drawer, then goes to the fragment, and only then to the
		// exit: finish, which asks first when the exit confirmation is on.
		if(isDrawerOpen()){
			drawerLayout.closeDrawers();
			return;
		}
		BaseFileListFragment fragment = getFileFragment();
		if((fragment != null) && fragment.handleBackPress()){
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws. The theme has already been applied in
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		initDrawer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_file_list, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		FileBrowserFragment fragment = getFileFragment();
		// The fragment sees the key first. Default handling runs only when no fragment is attached
		// or the fragment declines the key.
		if((fragment == null) || ! fragment.onKeyPressed(keyCode)){
			if(super.onKeyDown(keyCode, event)){
				return true;
			}
			return false;
		}else{
			return true;
		}
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// A long back press exits only with this preference on; otherwise the key goes to
			// default handling.
			if(preferences.isLongPressExitEnabled()){
				finish();
				return true;
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.menu_view_option){
			toggleDrawer(Gravity.END);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the registration in onResume. Unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(mediaReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file URI for the mount point, so the filter needs the "file"
		// scheme to match them.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);

		registerMediaObserver();
	}

	@Override
	public void onSettingsChanged(){
		// Reloads the preferences, because the settings may have been changed elsewhere.
		preferences = AppPreferences.getInstance(this);
		
		FileBrowserFragment fragment = getFileFragment();
		if(fragment != null){
			fragment.refreshSettings();
		}

		invalidateOptionsMenu();
		
		// If the theme changed, recreate activity
		int newId = AppPreferences.getInstance(this).getThemeId();
		// The theme is applied only during onCreate, so a new theme id can take effect only
		// through recreate.
		if(themeId != newId){
			recreate();
		}
	}

	@Override
	public void onLayoutChanged(int layoutMode){
		FileBrowserFragment fragment = getFileFragment();
		if(fragment != null){
			fragment.changeViewMode(layoutMode);
		}
	}
	
//////////////////////////////
// Other

	protected ViewOptionFragment getViewOptionFragment(){
		return (ViewOptionFragment) getFragmentManager().findFragmentById(R.id.view_option_fragment);
	}

	protected boolean isDrawerOpen(){
		if(drawerLayout == null){
			return false;
		}
		// Checks both sides, so a drawer open at either edge counts.
		return drawerLayout.isDrawerOpen(Gravity.END) || drawerLayout.isDrawerOpen(Gravity.START);
	}

	protected void onMediaChanged(){
		// The base reaction to a media change is only to register the file change observer again.
		registerMediaObserver();
	}

	protected void initDrawer(){
		drawerLayout = findViewById(R.id.drawer);
	}

	protected void toggleDrawer(int gravity){
		if(drawerLayout == null){
			return;
		}else if(drawerLayout.isDrawerOpen(gravity)){
			drawerLayout.closeDrawer(gravity);
		}else{
			drawerLayout.openDrawer(gravity);
		}
	}
}
