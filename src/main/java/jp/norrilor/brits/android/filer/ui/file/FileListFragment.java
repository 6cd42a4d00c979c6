/*
 * Base fragment for a RecyclerView list of file entries that leaves the item source and adapter to
 * subclasses through directoryAt, getItemCount and setupAdapter. The shown directory survives
 * recreation: it is written to the state bundle under "directory", read back in onCreate, and
 * passed to setDirectory once the view exists and the adapter is set up. A tap on a row whose
 * position yields a non-null entry from directoryAt is reported to the host as a new BrowseState.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;

public abstract class FileListFragment extends Fragment implements ItemClickListener {
    /**
     * Bound in onViewCreated, so it stays null until the view exists.
     */
    protected RecyclerView recyclerView = null;
    protected FileListListener listener = null;
    protected PositionListener positionListener = null;
    /**
     * Directory being shown; it is null until set, and it is saved with instance state only when
     * non-null.
     */
    protected FileEntry directory = null;

    /**
     * Entry to open for a tapped row, or null when that row should not open anything.
     */
    protected abstract FileEntry directoryAt(int position);

    public abstract int getItemCount();

    protected abstract void setupAdapter();

    @Override // android.app.Fragment
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Falls back to no-op listeners so listener and positionListener are never null after
        // attach. The fallback's getCurrentFile returns null.
        this.listener = (FileListListener) (activity instanceof FileListListener ? activity : new FileListListener() {
            @Override
            public void onBrowseStateChanged(BrowseState state) {
            }

            @Override
            public void onSettingsChanged() {
            }

            @Override
            public FileEntry getCurrentFile() {
                return null;
            }
        });
        this.positionListener = (PositionListener) (activity instanceof PositionListener ? activity : new PositionListener() {
            @Override
            public void onItemCountChanged(int count) {
            }
        });
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("directory")) {
            this.directory = savedInstanceState.getParcelable("directory");
        }
    }

    @Override // android.app.Fragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FileEntry fileEntry = this.directory;
        if (fileEntry != null) {
            outState.putParcelable("directory", fileEntry);
        }
    }

    @Override // android.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = view.findViewById(R.id.list);
        // The adapter is set up before the stored directory is re-applied, so a restored directory
        // is handed to a list that already has its adapter.
        setupAdapter();
        FileEntry fileEntry = this.directory;
        if (fileEntry != null) {
            setDirectory(fileEntry);
        }
    }

    @Override
    public void onItemClick(int position) {
        FileEntry file = directoryAt(position);
        if (file != null && this.listener != null) {
            this.listener.onBrowseStateChanged(new BrowseState(file, null));
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    public void setDirectory(FileEntry file) {
        // Only records the entry here, which is enough for it to be saved with instance state; the
        // list itself is not touched.
        this.directory = file;
    }

    public interface PositionListener {
        /**
         * Lets the host learn how many rows the list holds; nothing in this base class calls it.
         */
        void onItemCountChanged(int count);
    }
}
