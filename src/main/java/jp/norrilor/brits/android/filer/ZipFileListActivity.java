/*
 * Lists the contents of a zip archive opened by an ACTION_VIEW intent and returns the entry the
 * user picks. onCreate sets up the toolbar and, when it already has storage permission, resolves
 * the archive and finishes if there is none. The list fragment is then added only if R.id.content
 * is empty. Without permission, the fragment starts with a null archive, and onPermissionGranted
 * later points it at the archive and loads it. Picking an entry sets RESULT_OK with a VIEW intent
 * for that entry and finishes.
 */
package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toolbar;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.ui.file.BaseFileListFragment;
import jp.norrilor.brits.android.filer.ui.file.ZipFileListFragment;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ZipFileListActivity extends DrawerFileActivity implements ZipFileListFragment.ArchiveCallback {

	private void showFileList(FileEntry archive){
		FragmentManager fm = getFragmentManager();
		// Skipped when a restored fragment already fills R.id.content, as after recreation.
		if((fm.findFragmentById(R.id.content)) == null){
			// Add file list
			ZipFileListFragment listFragment = ZipFileListFragment.newInstance(archive);
			fm.beginTransaction().replace(R.id.content, listFragment).commit();
		}
		// Runs the commit now so that getFileFragment finds the fragment at once, for example in
		// onPermissionGranted.
		fm.executePendingTransactions();
	}

//////////////////////////////
// Getter/Setter

	@Override
	protected int getLayoutId() {
		return R.layout.activity_zip_file_list;
	}

//////////////////////////////
// Operations

	@Override
	public void onArchiveEntrySelected(FileEntry file){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(file.toUri(this));
		// The caller receives the entry's URI as the data of a VIEW intent.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

//////////////////////////////
// Other

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupToolbar();
		FileEntry archive = null;
		// Without permission the archive stays null here, and onPermissionGranted supplies it once
		// permission is granted.
		if(checkStoragePermission()){
			archive = getArchiveFromIntent();
			if(archive == null){
				finish();
				return;
			}
		}
		showFileList(archive);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPermissionGranted(){
		super.onPermissionGranted();
		FileEntry archive = getArchiveFromIntent();
		if(archive != null){
			BaseFileListFragment fragment = getFileFragment();
			if(fragment != null){
				fragment.setCurrentDirectory(archive);
				fragment.loadCurrentDirectory();
			}
		}else{
			// Unable to use this activity without an archive
			finish();
		}
	}

//////////////////////////////
// Private tools

	// Return archive file
	private FileEntry getArchiveFromIntent(){
		Intent intent = getIntent();
		FileEntry archive = null;

		if(intent != null){
			String action = intent.getAction();
			// Only ACTION_VIEW intents are read; any other action leaves the archive null.
			if((action != null) && action.equals(Intent.ACTION_VIEW)){
				archive = getFileFromIntent(intent);
			}
		}
		// The archive must be valid, accessible and a zip archive; otherwise null is returned and
		// the activity finishes.
		if((archive == null) || (! archive.isValid()) || (! archive.isAccessible())){
			return null;
		}else if(! FileUtils.isZipArchive(archive)){
			return null;
		}
		return archive;
	}

	private void setupToolbar(){
		Toolbar toolbar = findViewById(R.id.toolbar);
		setActionBar(toolbar);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			// Shows the up button, which onOptionsItemSelected treats as finish, and hides the
			// title.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setTitle(null);
		}
	}
}
