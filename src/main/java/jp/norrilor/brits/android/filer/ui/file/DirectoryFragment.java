/*
 * Adds multi-selection actions to the directory listing and turns confirmed choices into
 * operations on a bound FileOperationService. The action mode callbacks cache menu items when the
 * mode is created, set their visibility from the current selection on each prepare, and route
 * clicks to private helpers. Most helpers take a copy of the selection and pass it to a headless
 * task fragment that is found by tag or added once. That fragment calls back through a listener
 * method, which builds an OperationProgress, submits it if the service is bound, and then ends the
 * mode. The service is started and bound in onResume and unbound in onPause, and the paste FAB
 * shows whether a copy is pending.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.util.ActivityUtils;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.service.FileOperationService;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;
import jp.norrilor.brits.android.filer.task.CompressTaskFragment;
import jp.norrilor.brits.android.filer.task.CopyTaskFragment;
import jp.norrilor.brits.android.filer.task.CreateShortcutFragment;
import jp.norrilor.brits.android.filer.task.DeleteTaskFragment;
import jp.norrilor.brits.android.filer.task.ExtractTaskFragment;
import jp.norrilor.brits.android.filer.task.RenameTaskFragment;

/**
 * Handles the multi-select action mode and hands confirmed file operations to a bound
 * FileOperationService. Each task dialog is a headless fragment, looked up by tag and reused
 * rather than added twice, and it reports back through the listener interfaces.
 */
public class DirectoryFragment extends FileBrowserFragment
		implements AbsListView.MultiChoiceModeListener, FileOperationService.OperationListener,
		           RenameTaskFragment.RenameTaskListener, DeleteTaskFragment.DeleteListener,
		           CopyTaskFragment.CopyListener, ExtractTaskFragment.ExtractListener, CompressTaskFragment.CompressListener,
		           CreateShortcutFragment.ShortcutListener {

	/**
	 * Set by onCreateActionMode and cleared by onDestroyActionMode or finishActionMode. Null means
	 * no selection mode is active, and every use checks for that.
	 */
	private ActionMode actionMode;
	/**
	 * Non-null only between onServiceConnected and unbindOperationService or a disconnect. Every
	 * submit path checks it, so an operation confirmed while unbound is dropped without notice.
	 */
	private FileOperationService fileService;

	/**
	 * The first five items belong to the action mode menu and are refreshed by
	 * onPrepareActionMode. selectAllItem belongs to the options menu and is refreshed by
	 * onPrepareOptionsMenu.
	 */
	private MenuItem renameItem = null;
	private MenuItem extractItem = null;
	private MenuItem createShortcutItem = null;
	private MenuItem openWithItem = null;
	private MenuItem openFileLocationItem = null;
	private MenuItem selectAllItem = null;
	/**
	 * True only while selectAll runs, so per-item check callbacks skip title updates. One refresh
	 * follows afterward.
	 */
	private boolean selectingAll = false;

	/**
	 * A null directory leaves the directory key out of the bundle instead of storing null.
	 */
	public static DirectoryFragment newInstance(FileEntry directory) {
		DirectoryFragment fragment = new DirectoryFragment();
		Bundle args = new Bundle();
		if (directory != null) {
			args.putParcelable("directory", directory);
		}
		fragment.setArguments(args);

		return fragment;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's LocalBinder, which only holds when the service
			// runs in this process. The returned instance is then called directly.
			fileService = ((FileOperationService.LocalBinder)service).getService();
			// Registers for progress callbacks, then demotes the service while this fragment is
			// visible. onPause promotes it again if operations remain.
			fileService.addListener(DirectoryFragment.this);
			fileService.demoteFromForeground();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field is enough for the submit paths, which all check it before use.
			fileService = null;
		}
	};

	@Override
	protected void setupViews() {
		super.setupViews();
		// Check changes in the list come back to onItemCheckedStateChanged and the action mode
		// callbacks of this class.
		adapter.setMultiChoiceModeListener(this);
		// A selection left over from a live action mode is cleared when the views are rebuilt.
		if (actionMode != null) {
			adapter.clearSelection();
		}

		// Hide FAB.
		fab.setVisibility(View.VISIBLE);
		// It starts at zero scale and zero alpha with clicks off, so updatePasteButton can animate
		// it in from nothing. VISIBLE keeps it in the layout for that animation.
		fab.setScaleY(0);
		fab.setScaleX(0);
		fab.setAlpha(0f);
		fab.setClickable(false);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paste is the FAB's only action. It resumes any pending copy into the current
				// directory.
				paste();
			}
		});
	}

	@Override
	public void invalidateMenus() {
		super.invalidateMenus();

		// Read once into a local so the null check and invalidate() use the same mode.
		// invalidate() makes the framework call onPrepareActionMode again.
		ActionMode actionMode = this.actionMode;
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Each handled branch returns true to mark the click consumed. The helpers read the
		// selection themselves instead of taking it as an argument.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_copy) {
			copyOrCut(true);
			return true;
		}
		if (itemId == R.id.menu_cut) {
			copyOrCut(false);
			return true;
		}
		if (itemId == R.id.menu_delete) {
			delete();
			return true;
		}
		if (itemId == R.id.menu_share) {
			share();
			return true;
		}
		if (itemId == R.id.menu_rename) {
			rename();
			return true;
		}
		if (itemId == R.id.menu_create_shortcut) {
			createShortcut();
			return true;
		}
		if (itemId == R.id.menu_compress) {
			compress();
			return true;
		}
		if (itemId == R.id.menu_extract) {
			extract();
			return true;
		}
		if (itemId == R.id.menu_open_with) {
			openWith();
			return true;
		}
		if (itemId == R.id.menu_open_file_location) {
			openFileLocation();
			return true;
		}
		if (itemId == R.id.menu_property) {
			showSelectionDetails();
			return true;
		}
		// Unhandled ids return false so the framework can route them elsewhere.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Cached for onPrepareOptionsMenu, which calls setVisible on it without a null check, so
		// the options menu must define menu_select_all.
		this.selectAllItem = menu.findItem(R.id.menu_select_all);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Stored first so that later selection changes, which go through refreshActionMode, update
		// this mode's title and menu.
		actionMode = mode;
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.fragment_file_list_context, menu);

		// Cached for onPrepareActionMode, which dereferences them without null checks.
		renameItem          = menu.findItem(R.id.menu_rename);
		extractItem         = menu.findItem(R.id.menu_extract);
		createShortcutItem  = menu.findItem(R.id.menu_create_shortcut);
		openWithItem        = menu.findItem(R.id.menu_open_with);
		openFileLocationItem = menu.findItem(R.id.menu_open_file_location);

		// Sets the count title right away, because onItemCheckedStateChanged only fires on later
		// changes.
		updateTitle(mode);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Example: with two entries selected, size is 2, so rename, extract, shortcut, open-with
		// and open-file-location are all hidden. Copy, cut, delete, share and compress keep
		// whatever visibility the inflated menu gives them.
		boolean restricted = preferences.isRestricted();
		int size = adapter.getSelectedCount();
		// Null unless exactly one usable entry is selected, so every single-item action below also
		// requires size == 1.
		FileEntry file = getSingleSelection();
		int category = FileUtils.getCategory(file);

		renameItem.setVisible(size == 1);
		extractItem.setVisible(size == 1 && category == FileUtils.CAT_ZIP);
		createShortcutItem.setVisible(size == 1);
		// Open-with also needs the entry to be something other than a folder, and the preferences
		// must not report restricted mode.
		openWithItem.setVisible(size == 1 && category != FileUtils.CAT_FOLDER && !restricted);
		// Open-file-location is offered only in search results.
		openFileLocationItem.setVisible(currentLocation.isSearch() && size == 1);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Reached both when the framework closes the mode and after finishActionMode. Clearing the
		// field twice does no harm.
		actionMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Fires once per item toggle. During selectAll the refresh is held back by selectingAll.
		refreshActionMode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Select all is handled here in the options menu. Other ids fall through to the
		// superclass.
		if (item.getItemId() == R.id.menu_select_all) {
			selectAll();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// If the service still holds operations, it is promoted so it keeps running after the
		// fragment leaves. Otherwise it is stopped.
		if (fileService != null && fileService.hasOperations()) {
			fileService.promoteToForeground();
		} else {
			// Also reached when the service is not bound, because fileService is null then, so the
			// service is stopped in that case too.
			getActivity().stopService(new Intent(getActivity(), FileOperationService.class));
		}

		// Unbinding must come after the check above, because it clears fileService.
		unbindOperationService();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hidden while the list is empty or before the adapter exists.
		selectAllItem.setVisible(adapter != null && adapter.getItemCount() > 0);
		// updatePasteButton needs the activity and resources, so it runs only while attached.
		if (isAdded()) {
			updatePasteButton();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Started as well as bound, so the service can outlive the unbind in onPause once
		// promoted.
		getActivity().startService(new Intent(getActivity(), FileOperationService.class));

		bindOperationService();
	}

	void bindOperationService() {
		// BIND_AUTO_CREATE creates the service if needed, although onResume has already started
		// it. The connection arrives later through serviceConnection, so fileService stays null
		// until then.
		getActivity().bindService(new Intent(getActivity(), FileOperationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	void unbindOperationService() {
		if (fileService != null) {
			// The listener is removed before unbinding so callbacks stop reaching a paused
			// fragment. The null field makes submit paths skip until the next bind.
			fileService.removeListener(this);
			fileService = null;
		}
		// Unbinds even when fileService is null, for example when onPause runs before
		// onServiceConnected was delivered.
		getActivity().unbindService(serviceConnection);
	}

	private void compress() {
		FragmentManager fm = getFragmentManager();
		// The tag is the lookup key, so a second compress request reuses the same task instance.
		CompressTaskFragment fragment = (CompressTaskFragment)fm.findFragmentByTag("CompressTaskFragment");
		if (fragment == null) {
			fragment = new CompressTaskFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "CompressTaskFragment").commit();
			// Applies the add immediately so start() runs on an attached fragment. The other task
			// methods follow the same pattern.
			fm.executePendingTransactions();
		}

		// Passes the current directory and the copied selection. The action mode stays open until
		// onCompress reports back.
		fragment.start(currentLocation.getDirectory(), getSelectedItems());
	}

	private void createShortcut() {
		// A shortcut needs exactly one usable entry. Anything else returns without opening the
		// task.
		FileEntry file = getSingleSelection();
		if (file == null) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		// This tag differs from the class name, so every lookup must use this exact string.
		CreateShortcutFragment fragment = (CreateShortcutFragment)fm.findFragmentByTag("ShortcutTaskFragment");
		if (fragment == null) {
			fragment = new CreateShortcutFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "ShortcutTaskFragment").commit();
			fm.executePendingTransactions();
		}

		fragment.showForFile(file);
	}

	private void delete() {
		List<FileEntry> items = getSelectedItems();

		FragmentManager fm = getFragmentManager();
		DeleteTaskFragment fragment = (DeleteTaskFragment)fm.findFragmentByTag("DeleteTaskFragment");
		if (fragment == null) {
			fragment = new DeleteTaskFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "DeleteTaskFragment").commit();
			fm.executePendingTransactions();
		}

		// Nothing is submitted until onDeleteConfirmed runs. An empty selection still reaches
		// confirm, with an empty list.
		fragment.confirm(items, getString(R.string.confirm_delete));
	}

	private void extract() {
		FileEntry file = getSingleSelection();
		if (file == null) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		// Tagged ExtractFragment, unlike most other tasks, whose tag matches the class name.
		ExtractTaskFragment fragment = (ExtractTaskFragment)fm.findFragmentByTag("ExtractFragment");
		if (fragment == null) {
			fragment = new ExtractTaskFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "ExtractFragment").commit();
			fm.executePendingTransactions();
		}

		fragment.start(file);
	}

	private void finishActionMode() {
		if (actionMode != null) {
			// finish() makes the framework call onDestroyActionMode, which also clears the field.
			// Clearing it here keeps it null whenever that callback runs.
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Returns a clone of the only selected entry. Returns null when the count is not one, the id
	 * is empty, or the entry is not navigable.
	 */
	private FileEntry getSingleSelection() {
		// Example: a single selected entry with an empty id returns null, so rename, extract,
		// shortcut, open-with and open-file-location all do nothing for it.
		List<FileEntry> selected = adapter.getSelectedItems();
		if (selected.size() != 1) {
			return null;
		}

		FileEntry file = selected.get(0).clone();
		if (TextUtils.isEmpty(file.getId())) {
			return null;
		}
		if (!file.isNavigable()) {
			return null;
		}

		return file;
	}

	/**
	 * Clones every selected entry; the list is empty when nothing is selected.
	 */
	private List<FileEntry> getSelectedItems() {
		// A new list is built on every call, so callers can hand it to a task fragment or the
		// service without touching the adapter's own list.
		List<FileEntry> items = new ArrayList<>();
		for (FileEntry entry : adapter.getSelectedItems()) {
			items.add(entry.clone());
		}
		return items;
	}

	private boolean isCopyPending() {
		CopyTaskFragment copyFragment = (CopyTaskFragment)getFragmentManager().findFragmentByTag("CopyTaskFragment");
		// Drives the paste FAB: a copy is pending only while the tagged fragment exists and
		// reports hasSources.
		return (copyFragment != null && copyFragment.hasSources());
	}

	private void refreshActionMode() {
		// Skipped during selectAll. selectAll calls this once after the flag is cleared.
		if (!selectingAll) {
			// updateTitle ignores a null mode, so this does no harm when no action mode is active.
			updateTitle(actionMode);
			invalidateMenus();
		}
	}

	private void openFileLocation() {
		FileEntry file = getSingleSelection();
		// Needs a parent to navigate to, so an entry without one is ignored.
		if (file == null || file.getParent() == null) {
			return;
		}

		// The selection belongs to the old listing, so the mode ends after navigating and
		// reloading.
		changeDirectory(file.getParent(), true);
		reload(true);
		finishActionMode();
	}

	private void openWith() {
		FileEntry file = getSingleSelection();
		if (file == null || file.isDirectory()) {
			return;
		}

		// The entry goes to the host listener, and the action mode stays open afterward.
		listener.onOpenWith(file, true);
	}

	private void rename() {
		FileEntry file = getSingleSelection();
		if (file == null) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		RenameTaskFragment fragment = (RenameTaskFragment)fm.findFragmentByTag("RenameTaskFragment");
		if (fragment == null) {
			fragment = new RenameTaskFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "RenameTaskFragment").commit();
			fm.executePendingTransactions();
		}

		fragment.start(file);
	}

	/**
	 * An empty selection shows nothing.
	 */
	protected void showSelectionDetails() {
		List<FileEntry> files = getSelectedItems();
		if (files.size() > 0) {
			// showDetails receives the copies, not the adapter's own entries.
			showDetails(files);
		}
	}

	/**
	 * Step progress is not shown here. Only the finish callback affects this fragment.
	 */
	@Override
	public void onProgress(OperationProgress progress) {
	}

	@Override
	public void onItemProgress(OperationProgress progress, int percent) {
	}

	@Override
	public void onOperationFinished(OperationProgress progress, FailureInfo info) {
		// Every finished operation, whatever its FailureInfo holds, resets the listing and reloads
		// it while keeping the scroll position.
		resetList();
		reloadKeepingScroll(false, false);
	}

	@Override
	public void onCancelled() {
	}

	private void share() {
		List<FileEntry> items = adapter.getSelectedItems();
		int len = items.size();
		// Uses the adapter's entries directly, not clones. Zero items does nothing.
		if (len == 1) {
			ActivityUtils.shareFile(getActivity(), items.get(0));
		} else if (len > 1) {
			ActivityUtils.shareFiles(getActivity(), items);
		}
	}

	@Override
	public void onCopy(int type, FileEntry dest, List<FileEntry> items, boolean overwrite) {
		// The type comes from the copy task unchanged. The request is dropped while unbound.
		if (fileService != null) {
			OperationProgress progress = new OperationProgress();
			progress.type = type;
			progress.items = items;
			progress.target = dest;
			progress.overwrite = overwrite;
			fileService.submitOperation(progress);
		}
	}

	@Override
	public void onRenamed() {
		// Rename reports completion here without any submit to the service, so this callback
		// resets the list, reloads it and ends the mode.
		resetList();
		reload(false);
		finishActionMode();
	}

	@Override
	public void onShortcutCreated(ShortcutInfo info) {
		ShortcutManager manager = (ShortcutManager)getContext().getSystemService(
				Context.SHORTCUT_SERVICE);

		// With no manager there is no toast either. The action mode ends in both cases.
		if (manager != null) {
			// requestPinShortcut returns false when pinning is not supported, and a failure toast
			// is shown in that case.
			if (!manager.requestPinShortcut(info, null)) {
				Toast.makeText(getActivity(), getString(R.string.fail_create), Toast.LENGTH_SHORT).show();
			}
		}

		finishActionMode();
	}

	@Override
	public void onDeleteConfirmed(List<FileEntry> items) {
		if (fileService != null) {
			OperationProgress progress = new OperationProgress();
			// Delete is submitted as type 0 with items only, and no target is set.
			progress.type = 0;
			progress.items = items;
			fileService.submitOperation(progress);
		}

		// The mode ends even when the service was unbound and nothing was submitted.
		finishActionMode();
	}

	@Override
	public void onCompress(FileEntry dest, List<FileEntry> items) {
		if (fileService != null) {
			OperationProgress progress = new OperationProgress();
			// Compress is type 4, with dest passed as the target.
			progress.type = 4;
			progress.target = dest;
			progress.items = items;
			// Compress takes the overwrite policy from preferences but sets no overwrite flag.
			// Extract sets both.
			progress.policy = preferences.getOverwritePolicy();
			fileService.submitOperation(progress);
		}

		finishActionMode();
	}

	private void copyOrCut(boolean copy) {
		List<FileEntry> items = getSelectedItems();

		FragmentManager fm = getFragmentManager();
		CopyTaskFragment fragment = (CopyTaskFragment)fm.findFragmentByTag("CopyTaskFragment");
		if (fragment == null) {
			fragment = new CopyTaskFragment();
			fragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(fragment, "CopyTaskFragment").commit();
			fm.executePendingTransactions();
		}

		// Copy registers the sources with 1 and cut with 2. Nothing moves until paste starts the
		// task.
		fragment.setSources(items, copy ? 1 : 2);

		Toast.makeText(getActivity(), getText(copy ? R.string.copy : R.string.cut), Toast.LENGTH_SHORT).show();

		// Runs while actionMode is still set, so its invalidate() reaches the current mode.
		invalidateMenus();
		finishActionMode();
	}

	@Override
	public void onExtract(FileEntry src, FileEntry dest, boolean overwrite) {
		if (fileService != null) {
			List<FileEntry> items = new ArrayList<>();
			// The single source is wrapped in a list because OperationProgress carries its items
			// as a list.
			items.add(src);

			OperationProgress progress = new OperationProgress();
			// Extract is type 3, with the source in items and the destination in target.
			progress.type = 3;
			progress.target = dest;
			progress.items = items;
			progress.policy = preferences.getOverwritePolicy();
			progress.overwrite = overwrite;
			fileService.submitOperation(progress);
		}

		finishActionMode();
	}

	private void paste() {
		CopyTaskFragment copyFragment = (CopyTaskFragment)getFragmentManager().findFragmentByTag("CopyTaskFragment");
		// An active copy resumes into the current directory. A fragment that is no longer copying
		// is removed, and no fragment does nothing.
		if (copyFragment != null) {
			if (copyFragment.hasSources()) {
				// Starts the pending copy or cut into the directory now shown.
				copyFragment.start(currentLocation.getDirectory());
			} else {
				// Removing the stale task makes isCopyPending report false, so the FAB hides on
				// the next menu refresh.
				removeFragment("CopyTaskFragment");
			}
		}
	}

	private void updatePasteButton() {
		float alpha;
		// The FAB is shown only with a pending copy outside search results.
		if (isCopyPending() && !currentLocation.isSearch()) {
			alpha = 1f;
			fab.setEnabled(true);
			fab.setClickable(true);
		} else {
			alpha = 0f;
			fab.setEnabled(false);
			fab.setClickable(false);
		}

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.fast_out_slow_in));
		// This runs on every onPrepareOptionsMenu while attached, so the animation restarts on
		// each menu refresh even when the target is unchanged.
		animatorSet.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		// alpha doubles as the scale target: 1 grows the FAB to full size, 0 shrinks it to
		// nothing.
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(fab, View.ALPHA, alpha),
				ObjectAnimator.ofFloat(fab, View.SCALE_X, alpha),
				ObjectAnimator.ofFloat(fab, View.SCALE_Y, alpha));
		animatorSet.start();
	}

	private void updateTitle(ActionMode mode) {
		if (mode != null) {
			// The msg_selected string takes one format argument for the count. For example, three
			// checked items fill it with 3.
			String title = String.format(getString(R.string.msg_selected), adapter.getSelectedCount());
			mode.setTitle(title);
		}
	}

	protected void selectAll() {
		// The flag surrounds selectAll so its per-item callbacks stay quiet.
		selectingAll = true;
		adapter.selectAll();
		selectingAll = false;

		refreshActionMode();
	}
}
