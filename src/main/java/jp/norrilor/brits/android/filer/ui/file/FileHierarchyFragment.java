/*
 * Shows the ancestors of the current directory as a clickable list, reusing FileListFragment's
 * click and position handling. Until setupAdapter has created the adapter, setDirectory does only
 * the base-class work and getItemCount reports 0.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

public class FileHierarchyFragment extends FileListFragment {

	protected FileHierarchyAdapter adapter;

	@Override
	public int getItemCount() {
		int count = 0;
		if (adapter != null) {
			count = adapter.getItemCount();
		}
		return count;
	}

	@Override
	public void setDirectory(final FileEntry directory) {
		super.setDirectory(directory);
		if (adapter == null) {
			return;
		}

		// Passing the parent leaves the current directory itself out of the list; the reverse
		// layout draws position 0, the nearest parent, at the bottom, and scrolling to it keeps
		// that row in view.
		adapter.setDirectory(directory.getParent());
		recyclerView.scrollToPosition(0);
		positionListener.onItemCountChanged(adapter.getItemCount());
	}

	@Override
	protected void setupAdapter() {
		Context context = getContext();
		adapter = new FileHierarchyAdapter(context);
		adapter.setOnItemClickListener(this);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setReverseLayout(true);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setAdapter(adapter);
		this.recyclerView.setLayoutManager(manager);
	}

	@Override
	protected FileEntry directoryAt(int position) {
		// Click positions map straight to adapter entries, so position 0 is the immediate parent.
		return adapter.getItem(position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_hierarchy, container, false);
	}
}
