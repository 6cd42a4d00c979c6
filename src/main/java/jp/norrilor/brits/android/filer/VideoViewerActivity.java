/*
 * Plays the video named by the intent and lets the user step through the other videos in the same
 * folder. onCreate restores the saved state or resolves the intent's file, then builds a playlist
 * of the folder's movie files sorted by the folder's configured order. It then wires a
 * VideoController to the views and loads the current entry once storage permission is granted.
 * Tapping the cover toggles full screen, which hides the system bars and controls; during playback
 * a 2-second task hides them, and most interactions cancel it. onPause keeps the position and play
 * state, and onResume hands them back to the player.
 */
package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.norrilor.brits.android.filer.application.FilerApplication;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.service.ConfigService;
import jp.norrilor.brits.android.filer.service.sort.FileComparators;
import jp.norrilor.brits.android.filer.ui.view.video.VideoController;
import jp.norrilor.brits.android.filer.util.ActivityUtils;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class VideoViewerActivity extends FileActivity
	implements View.OnClickListener, VideoController.Listener {

	/**
	 * Created in setupViews, so it is null only if onCreate returned early.
	 */
	private VideoController player;

	private List<FileEntry> playlist = new ArrayList<>();
	/**
	 * Index into playlist of the file shown now. buildPlaylist sets it, and playNext and
	 * playPrevious keep it in range.
	 */
	private int currentIndex = 0;
	private int startPosition = 0;
	private boolean autoStart = true;
	/**
	 * True by default, so the video opens full screen with its controls hidden.
	 */
	private boolean fullScreen = true;
	private boolean looping = false;
	private boolean autoPlay = false;
	/**
	 * Stays false until loadFile has first run. onPause uses it to keep autoStart true while the
	 * permission request is still pending.
	 */
	private boolean playerStarted = false;

	private View controlPanel;
	private View fabPlay;
	private View fabNext;
	private View fabPrev;

	private Handler handler = new Handler();
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setFullScreen(true);
        }
    };

	@Override
	public FileEntry getViewingFile(){
		// Relies on restoreState having built a playlist that contains the current file.
		return playlist.get(currentIndex);
	}

	@Override
	protected void onPrepareAction(){
		// Before a file action starts, playback pauses and the pending auto-hide is cancelled so
		// the controls stay up.
		super.onPrepareAction();
		cancelHideControls();
		if(player != null){
			player.pausePlayback();
		}
	}

	@Override
	public void onClick(View view){
		cancelHideControls();
		switch(view.getId()){
			case R.id.container_cover:
				setFullScreen(!fullScreen);
				break;
			case R.id.fab_next:
				// The next or previous video keeps the current play state: it starts on its own
				// only if the current one was playing.
				playNext(player.isPlaying());
				break;
			case R.id.fab_prev:
				playPrevious(player.isPlaying());
				break;
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_viewer);
		// Fails when no accessible file is found or the file is not in its own playlist. Finishing
		// before setupViews means no view is touched.
		if(! restoreState(savedInstanceState)){
			finish();
			return;
		}
		setupViews();
		// Without permission, the request starts and loading waits for onPermissionGranted.
		if(checkStoragePermission()){
			playerStarted = true;
			loadFile(startPosition, autoStart);
		}
		setFullScreen(fullScreen);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// The looping and auto-play items exist only when FilerApplication.isSupported() returns
		// false, which is why onPrepareOptionsMenu null-checks them.
		if(!FilerApplication.isSupported()){
			getMenuInflater().inflate(R.menu.activity_video_viewer, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch(item.getItemId()){
			case R.id.menu_looping:
				// The new value is the opposite of the item's checked state.
				looping = ! item.isChecked();
				item.setChecked(looping);
				handled = true;
				break;
			case R.id.menu_auto_play:
				autoPlay = ! item.isChecked();
				item.setChecked(autoPlay);
				handled = true;
				break;
		}
		// Runs on every menu selection, handled or not, and saves both options each time.
		AppPreferences.getInstance(this).savePlaybackOptions(this, looping, autoPlay);
		if(handled){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
		if(player != null){
			startPosition = player.getCurrentPosition();
			// Example: if the permission prompt pauses the activity before anything has loaded,
			// isPlaying is false but playerStarted is also false, so autoStart stays true.
			autoStart = player.isPlaying() || ! playerStarted;
			player.pausePlayback();
		}
		cancelHideControls();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	
		MenuItem loopItem = menu.findItem(R.id.menu_looping);
		MenuItem autoPlayItem = menu.findItem(R.id.menu_auto_play);
		if(loopItem != null){
			loopItem.setChecked(looping);
		}
		if(autoPlayItem != null){
			if(hasMultipleFiles()){
				autoPlayItem.setChecked(autoPlay);
				// Auto-play is disabled while looping because onPlaybackEnded checks looping
				// first, so auto-play would never be reached.
				autoPlayItem.setEnabled(! looping);
			}else{
				// With a single file there is nothing to play next, so the item is hidden.
				autoPlayItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(player != null){
			player.setStartState(startPosition, autoStart);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		FileEntry file = getViewingFile();
		if(file != null){
			// The file saved here is what restoreState uses to rebuild the playlist.
			outState.putParcelable("file", file);
		}
		outState.putInt("start_position", startPosition);
		outState.putBoolean("auto_start", autoStart);
		outState.putBoolean("full_screen", fullScreen);
	}
	
	@Override
	public void onReset(VideoController player){
		showSystemUi();
		cancelHideControls();
	}

	@Override
	public void onStateChanged(VideoController player, int state){
		// The pending hide is cancelled on every state change. Only state 11 while playing starts
		// a new 2-second countdown.
		cancelHideControls();
		switch(state){
			case 2:
				onPlaybackEnded();
				break;
			case 11:
				if(player.isPlaying()){
					scheduleHideControls();
				}
				break;
			case 0:
				setFullScreen(true);
				break;
		}
	}

//////////////////////////////
// Operations
	
	@Override
	protected void onPermissionGranted(){
		super.onPermissionGranted();
		// Marked as started before loading so that onPause from now on saves the player's real
		// play state.
		playerStarted = true;
		loadFile(startPosition, autoStart);
	}

//////////////////////////////
// Other
	
	private void loadFile(int startPosition, boolean autoStart){
		FileEntry file = getViewingFile();
		if(file == null){
			return;
	    }
		player.setVideo(file.toUri(this), startPosition, autoStart);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setTitle(file.getDisplayName());
		}
		// Single-file playlists skip this because setupViews has already hidden both buttons.
		// Example: with 3 files at index 2, previous is enabled, and next is disabled because 3 >=
		// 3.
		if(hasMultipleFiles()){
			// Disable if no prev file
			if(currentIndex == 0){
				fabPrev.setEnabled(false);
				fabPrev.setAlpha(0.35f);
			}else{
				fabPrev.setEnabled(true);
				fabPrev.setAlpha(1.0f);
			}
			
			// Disable if no next file
			if(currentIndex + 1 >= playlist.size()){
				fabNext.setEnabled(false);
				fabNext.setAlpha(0.35f);
			}else{
				fabNext.setEnabled(true);
				fabNext.setAlpha(1.0f);
			}
		}
	}
	
	private void setFullScreen(boolean fullScreen){
		boolean controlsVisible = true;
		if(fullScreen){
			controlsVisible = false;
			hideSystemUi();
		}else{
			showSystemUi();
			controlsVisible = true;
		}
		setControlsVisible(controlsVisible);
		// The field is updated only after the views have been changed.
		this.fullScreen = fullScreen;
	}
	
	private boolean restoreState(final Bundle savedInstanceState){
		AppPreferences preferences = AppPreferences.getInstance(this);
		looping = preferences.isLooping();
		autoPlay = preferences.isAutoPlay();
		
		FileEntry file = null;
		// Saved values take priority; the intent is read only when no file was saved.
		if(savedInstanceState != null){
	        if(savedInstanceState.containsKey("file")){
	            file = savedInstanceState.getParcelable("file");
	        }
	        if(savedInstanceState.containsKey("start_position")){
	            startPosition = savedInstanceState.getInt("start_position");
	        }
	        if(savedInstanceState.containsKey("auto_start")){
	            autoStart = savedInstanceState.getBoolean("auto_start");
	        }
	        if(savedInstanceState.containsKey("full_screen")){
	            fullScreen = savedInstanceState.getBoolean("full_screen");
	        }
		}
		if(file == null){
			file = getFileFromIntent(getIntent());
		}
		if((file == null) || (! file.isAccessible())){
			return false;
	    }
		// The playlist must already exist here, because setupViews and later hasMultipleFiles
		// depend on its size.
		return buildPlaylist(file);
	}
	
	private void setControlsVisible(boolean visible){
		int visibility;
		if(visible){
			controlPanel.setVisibility(View.VISIBLE);
			fabPlay.setVisibility(View.VISIBLE);
			// With a single file, next and previous stay GONE from setupViews, so only the panel
			// and the play button change.
			if(! hasMultipleFiles()){
				return;
			}
			visibility = View.VISIBLE;
		}else{
			controlPanel.setVisibility(View.GONE);
			fabPlay.setVisibility(View.GONE);
			if(! hasMultipleFiles()){
				return;
			}
			visibility =  View.GONE;
		}
		fabNext.setVisibility(visibility);
		fabPrev.setVisibility(visibility);
	}
	
	private void playNext(boolean autoStart){
		// Returns at the last entry. Example: size 3, index 2 gives 3 > 2.
		if(currentIndex + 1 > playlist.size() - 1){
			return;
		}
		// The hide is scheduled before the load so the controls clear 2 seconds into continued
		// playback.
		if(autoStart){
			scheduleHideControls();
		}
		currentIndex++;
		loadFile(0, autoStart);
	}

	/**
	 * Playback always starts from position 0, whichever direction the user steps.
	 */
	private void playPrevious(boolean autoStart){
		if(currentIndex == 0){
			return;
		}
		if(autoStart){
			scheduleHideControls();
		}
		currentIndex--;
		loadFile(0, autoStart);
	}
	
	private boolean buildPlaylist(FileEntry current){
		ArrayList<FileEntry> files = new ArrayList<>();
		// With no accessible parent, the playlist is just the current file.
		FileEntry parent = current.getParent();
		if((parent != null) && parent.isAccessible()){
			for(FileEntry file: parent.listChildren()){
				// Keep only files of the video category
				if(FileUtils.getCategory(file) != FileUtils.CAT_MOVIE){
					continue;
				}
				// preferences comes from BaseActivity.onCreate, which has run because
				// super.onCreate comes first.
				if((! preferences.isShowHidden()) && file.isHidden()){
					continue;
				}
				files.add(file);
			}
		}
		// If the current file is filtered out, for example as hidden, while other videos remain,
		// found stays false and the activity finishes.
		if(files.size() == 0){
			files.add(current);
		}else if(files.size() >= 2){
			// Only lists of two or more files are sorted, using the sort key and order saved for
			// the parent folder.
			DirectoryConfig dirConfig = ConfigService.getInstance().getConfig(this, parent);
			Collections.sort(files, FileComparators.create(dirConfig.getSortKey(), dirConfig.getSortOrder()));
		}
		playlist.clear();
		boolean found = false;
		int index = 0;
		for(FileEntry file: files){
			playlist.add(file);
			// Only the first entry that matches with isSame sets currentIndex.
			if((! found) && (file.isSame(current))){
				currentIndex = index;
				found = true;
			}
			index++;
		}
		return found;
	}
	
	private void cancelHideControls(){
		// Removes every queued instance of the hide task.
		handler.removeCallbacks(hideControlsTask);
	}

	private void scheduleHideControls(){
		handler.postDelayed(hideControlsTask, 2000);
	}
	
	private void setupViews(){
		int id = AppPreferences.getInstance(this).getThemeId();
		// The toolbar popup theme follows the theme id saved in the preferences.
		int theme = ActivityUtils.themeFor(id);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setPopupTheme(theme);
		setActionBar(toolbar);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		player = new VideoController();
		player.setVideoView(findViewById(R.id.video));
		player.setListener(this);
		player.setControls(
			findViewById(R.id.seek_bar),
			findViewById(R.id.text_pos),
			findViewById(R.id.text_end),
			findViewById(R.id.icon_play),
			findViewById(R.id.icon_pause),
			findViewById(R.id.fab_play));
		
		fabPlay = findViewById(R.id.fab_play);
		fabNext = findViewById(R.id.fab_next);
		fabPrev = findViewById(R.id.fab_prev);
		controlPanel = findViewById(R.id.control_panel);
		// Runs after buildPlaylist, so the playlist size is already known and decides whether next
		// and previous are used.
		if(hasMultipleFiles()){
			fabNext.setOnClickListener(this);
			fabPrev.setOnClickListener(this);
		}else{
			fabNext.setVisibility(View.GONE);
			fabPrev.setVisibility(View.GONE);
		}
		findViewById(R.id.container_cover).setOnClickListener(this);
	}
	
	private boolean hasMultipleFiles(){
		return playlist.size() > 1;
	}
	
	private void onPlaybackEnded(){
		if(player == null){
			return;
		}
		// Looping wins over auto-play. Controls are set to hide only when restart succeeds.
		if(looping){
			if(player.restart()){
				scheduleHideControls();
			}
		}else if(autoPlay && hasMultipleFiles()){
			playNext(true);
		}
	}
}
