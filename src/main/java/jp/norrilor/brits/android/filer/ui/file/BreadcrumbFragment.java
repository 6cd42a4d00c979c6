/*
 * Puts a breadcrumb strip in a horizontal RecyclerView. setupAdapter creates the adapter, and
 * setDirectory refills it whenever the directory changes. Clicks are turned into entries through
 * directoryAt.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

public class BreadcrumbFragment extends FileListFragment {

    protected BreadcrumbAdapter breadcrumbs;

    @Override
    public int getItemCount() {
        // Stays 0 until setupAdapter has created the adapter.
        if (breadcrumbs != null) {
            return breadcrumbs.getItemCount();
        }
        return 0;
    }

    @Override
    public void setDirectory(FileEntry file) {
        super.setDirectory(file);
        // The base class is updated even before the adapter exists. The breadcrumb update is
        // simply skipped in that case.
        if (breadcrumbs == null) { return; }
        breadcrumbs.setPath(file);
        int count = breadcrumbs.getItemCount();
        // Scrolls to the last row, which is the current directory. The check avoids scrolling to
        // -1 when the path is empty.
        if (count > 0) {
            recyclerView.scrollToPosition(count - 1);
        }
        // Reports the row count, dividers included, not the number of path entries.
        positionListener.onItemCountChanged(count);
    }

    @Override
    protected void setupAdapter() {
        breadcrumbs = new BreadcrumbAdapter(getActivity());
        breadcrumbs.setOnItemClickListener(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(breadcrumbs);
        LinearLayoutManager mgr =
            new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mgr);
    }

    @Override
    protected FileEntry directoryAt(int position) {
        // A clicked divider resolves to the entry just before it.
        return breadcrumbs.getEntryAt(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bread, container,
            false);
    }
}
