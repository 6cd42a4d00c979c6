/*
 * Shared base for the app's activities. onCreate initializes the application, loads preferences
 * and applies the chosen theme, and onPostCreate reuses that theme id for the system bars. Storage
 * permission follows a fixed path: checkStoragePermission asks once, a grant calls
 * onPermissionGranted, and a denial opens PermissionActivity under request code 1, whose result
 * again leads to onPermissionGranted or to finishing. The permissionRequested flag survives
 * recreation through the saved state and blocks a second request while one is pending. It also
 * turns an intent's data URI into a FileEntry and closes the activity when the exit confirmation
 * is accepted.
 */
package jp.norrilor.brits.android.filer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.norrilor.brits.android.filer.application.FilerApplication;
import jp.norrilor.brits.android.filer.dialog.ConfirmDialog;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.ContentUriResolver;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.model.file.FileUriParser;
import jp.norrilor.brits.android.filer.model.file.LocalFileResolver;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.util.ActivityUtils;
import jp.norrilor.brits.android.filer.util.PermissionUtil;

public abstract class BaseActivity extends Activity implements ConfirmDialog.DialogResultListener{

	/**
	 * Loaded in onCreate, so subclasses can read it only after calling super.onCreate.
	 */
	protected AppPreferences preferences;
	/**
	 * Theme id applied in onCreate; subclasses compare it with the current preference to detect a
	 * theme change.
	 */
	protected int themeId = 0;
	private boolean permissionRequested = false;
	
	/**
	 * Tries the resolvers in a fixed order: document, content, local file, then plain URI parsing.
	 * The first one that claims the URI decides the result, so an invalid entry from it gives null
	 * rather than a try with the next resolver. Also returns null when the intent, its data or its
	 * scheme is missing.
	 */
	protected FileEntry getFileFromIntent(Intent intent){
		FileEntry file = null;
		if((intent != null) && (intent.getData() != null) && (intent.getData().getScheme() != null)){
			Uri uri = intent.getData();
			if(DocumentUriResolver.canHandle(this, uri)){
				file = DocumentUriResolver.resolve(this, uri);
			}else if(ContentUriResolver.canHandle(this, uri)){
				file = ContentUriResolver.resolve(uri);
			}else if(LocalFileResolver.canHandle(this, uri)){
				file = LocalFileResolver.resolve(uri);
			}else if(FileUriParser.canParse(uri)){
				file =  FileUriParser.parse(uri);
			}
			if((file != null) && file.isValid()){
				return file;
			}
		}
		return null;
	}

	@Override
	public void onDialogDismissed(String dialogId, Bundle values){
	}

	@Override
	public void onDialogButtonClicked(String dialogId, Bundle values, int buttonId,
		boolean checked){
		// Only the positive button of the dialog tagged "confirm_exit" by showExitConfirmation
		// ends the activity. Other dialogs and buttons fall through with no effect here.
		if(dialogId.equals("confirm_exit") && (buttonId == DialogInterface.BUTTON_POSITIVE)){
			finishWithoutConfirm();
		}
	}

//////////////////////////////
// Operations


	protected void showExitConfirmation(){
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
		builder.setMessage(getString(R.string.confirm_finish));
		builder.setPositiveButton(getString(R.string.yes));
		builder.setNegativeButton(getString(R.string.no));
		// The tag "confirm_exit" is the same string that onDialogButtonClicked compares the dialog
		// id against.
		builder.build().show(getFragmentManager(), "confirm_exit");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the code used to start PermissionActivity. Any result other than
		// RESULT_OK, including backing out, closes the activity without asking for confirmation.
		if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK){
				onPermissionGranted();
			}else{
				finishWithoutConfirm();
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Runs before the preferences are read. applyTheme depends on preferences, so those two
		// steps must stay in this order.
		FilerApplication.init(getApplicationContext());

		// Load preferences
		preferences = AppPreferences.getInstance(this);
		// Apply theme
		themeId = applyTheme();

		// Restores the flag so that a recreated activity does not send a second permission request
		// while the earlier one is still unanswered.
		if(savedInstanceState != null){
	        if(savedInstanceState.containsKey("permission_checking")){
	            permissionRequested = savedInstanceState.getBoolean("permission_checking", false);
	        }
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate has set its content view, and uses the theme id stored
		// there.
		ActivityUtils.setLightSystemUi(getWindow().getDecorView(), themeId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result arrays are empty when the request was interrupted. Only the first entry is
		// checked because requestStoragePermission asks for a single permission.
		if(grantResults.length == 0){
			return;
		}else if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
			onPermissionGranted();
		}else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
			startActivityForResult(new Intent(this, PermissionActivity.class), 1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("permission_checking", permissionRequested);
	}

//////////////////////////////
// Other

	protected int applyTheme(){
		int themeId = preferences.getThemeId();
		ActivityUtils.applyTheme(this, themeId);
		return themeId;
	}

	/**
	 * Returns false and starts the request when the permission is missing. Callers must then
	 * continue in onPermissionGranted rather than proceed right away.
	 */
	protected boolean checkStoragePermission(){
		if(! hasStoragePermission()){
			requestStoragePermission();
			return false;
		}
		return true;
	}

	/**
	 * Calls Activity.finish through super, which bypasses any override of finish in a subclass.
	 */
	protected void finishWithoutConfirm(){
		super.finish();
	}

	protected boolean hasStoragePermission(){
		return PermissionUtil.hasStoragePermission(this);
	}

	protected void hideSystemUi(){
		View view = getWindow().getDecorView();
		int flag = view.getSystemUiVisibility();
		// Adds these flags to the current ones. Immersive sticky mode lets a swipe show the bars
		// for a moment before they hide again.
		flag |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE // Do not view system/navigation bar
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN);
		view.setSystemUiVisibility(flag);
	}

	/** Called when the storage permission has been granted */
	protected void onPermissionGranted(){
		// Clearing the flag lets a later checkStoragePermission call send a fresh request.
		permissionRequested = false;
	}

	private void requestStoragePermission(){
		// While a request is pending, further calls do nothing, so checkStoragePermission keeps
		// returning false without opening a second prompt.
		if(! permissionRequested){
			requestPermissions(
				new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				1);
			permissionRequested = true;
		}
	}

	protected void showSystemUi(){
		View view = getWindow().getDecorView();
		int flag = view.getSystemUiVisibility();
		// The layout flags stay set so the content keeps its full-screen size while the bars
		// reappear. Only the hiding flags are removed below.
		flag |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		flag &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN);
		view.setSystemUiVisibility(flag);
	}
}
