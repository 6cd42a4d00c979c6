/*
 * Panel for one directory's view options: layout mode, sort key and sort direction. setDirectory
 * loads that directory's DirectoryConfig through ConfigService and syncs the radio buttons and
 * arrow icons, so it needs the widgets that onViewCreated binds. Each button click builds a
 * changed copy of the current config and saves it. Only when the save succeeds does the copy
 * replace options, the widgets refresh and the OptionListener hear of the change, so a failed save
 * leaves both state and UI as they were. The toolbar's menu item passes the current options to
 * ConfigService.applyToAllFolders and confirms with a toast.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.Toolbar;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.ConfigService;
import jp.norrilor.brits.android.filer.service.sort.FileComparators;

public class ViewOptionFragment extends Fragment {
    private FileEntry directory;
    private OptionListener listener;
    /**
     * Config in effect for directory; null until setDirectory runs, then replaced only by
     * setDirectory or a successful applyOptions.
     */
    private DirectoryConfig options;
    private ImageView nameDirectionIcon = null;
    private ImageView dateDirectionIcon = null;
    private ImageView sizeDirectionIcon = null;
    private ImageView typeDirectionIcon = null;
    private RadioButton sortNameRadio = null;
    private RadioButton sortDateRadio = null;
    private RadioButton sortSizeRadio = null;
    private RadioButton sortTypeRadio = null;
    private RadioButton listRadio = null;
    private RadioButton detailsRadio = null;
    private RadioButton gridRadio = null;
    /**
     * One listener is shared by the three layout buttons, and it dispatches by the clicked view's
     * id.
     */
    private View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            ViewOptionFragment.this.onLayoutButtonClicked(v.getId());
        }
    };
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            ViewOptionFragment.this.onSortButtonClicked(v.getId());
        }
    };

    /**
     * Receives the changes the user makes; onAttach chooses the implementation.
     */
    public interface OptionListener {
        /**
         * layout is 0 for list, 1 for details and 2 for grid, as produced by layoutFor.
         */
        void onLayoutChanged(int layout);

        void onSortChanged(int sortKey, int sortOrder);
    }

    /**
     * Maps a sort button and its direction arrow to the same key: name 10, date 20, size 30, type
     * 40. Any other id falls back to 10.
     */
    private int sortKeyFor(int id) {
        if (id == R.id.sort_name_button || id == R.id.direction_name_button) {
            return 10;
        }
        if (id == R.id.sort_date_button || id == R.id.direction_date_button) {
            return 20;
        }
        if (id == R.id.sort_size_button || id == R.id.direction_size_button) {
            return 30;
        }
        if (id == R.id.sort_type_button || id == R.id.direction_type_button) {
            return 40;
        }
        return 10;
    }

    private void notifySortChanged() {
        this.listener.onSortChanged(this.options.getSortKey(), this.options.getSortOrder());
    }

    /**
     * Saves options for the current directory and adopts them only if ConfigService reports
     * success. Callers pass a copy, so a failed save leaves this.options as it was.
     */
    private boolean applyOptions(DirectoryConfig options) {
        if (ConfigService.getInstance().saveConfig(getActivity(), this.directory, options)) {
            this.options = options;
            return true;
        }
        return false;
    }

    /**
     * grid_button gives 2, details_button gives 1, and any other id, list_button included, gives
     * 0.
     */
    private int layoutFor(int id) {
        if (id == R.id.grid_button) {
            return 2;
        }
        return id == R.id.details_button ? 1 : 0;
    }

    private void notifyLayoutChanged() {
        this.listener.onLayoutChanged(this.options.getViewMode());
    }

    /**
     * Shows only the active key's arrow, unrotated for order 1 and turned 180 degrees otherwise.
     * The others are INVISIBLE, so they keep their space in the layout.
     */
    private void updateDirectionIcons() {
        int key = this.options.getSortKey();
        // Order 1 keeps the arrow as drawn; any other value, such as -1, flips it.
        float rotation = this.options.getSortOrder() == 1 ? 0.0f : 180.0f;
        for (int k : new int[]{10, 20, 30, 40}) {
            ImageView icon;
            if (k != 10) {
                if (k != 20) {
                    if (k != 30) {
                        if (k != 40) {
                            continue;
                        }
                        icon = this.typeDirectionIcon;
                    } else {
                        icon = this.sizeDirectionIcon;
                    }
                } else {
                    icon = this.dateDirectionIcon;
                }
            } else {
                icon = this.nameDirectionIcon;
            }
            // With key 30, only sizeDirectionIcon is shown and the other three are hidden,
            // whatever their previous state.
            if (k == key) {
                icon.setRotation(rotation);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clicking the active key flips the order, and switching keys adopts the new key's default
     * order. For example, with key 20 and order 1, tapping date sets order -1 and tapping it again
     * sets 1. With key 10, tapping size gives key 30 with FileComparators.defaultOrderFor(30).
     */
    private void onSortButtonClicked(int id) {
        int nextDir;
        int sortKey = sortKeyFor(id);
        DirectoryConfig newOptions = new DirectoryConfig(this.options);
        if (sortKey == newOptions.getSortKey()) {
            // Any order other than 1 becomes 1, so even an unexpected stored value lands on one of
            // the two directions.
            if (newOptions.getSortOrder() != 1) {
                nextDir = 1;
            } else {
                nextDir = -1;
            }
            newOptions.setSortOrder(nextDir);
        } else {
            newOptions.setSortKey(sortKey);
            newOptions.setSortOrder(FileComparators.defaultOrderFor(sortKey));
        }
        // Radios, icons and listener update only after a successful save, so they do not show a
        // config that was not stored.
        if (applyOptions(newOptions)) {
            updateSortRadios();
            updateDirectionIcons();
            notifySortChanged();
        }
    }

    /**
     * Exactly one radio is checked when the key is 10, 20, 30 or 40; with any other key, none is.
     */
    private void updateSortRadios() {
        int sortKey = this.options.getSortKey();
        this.sortNameRadio.setChecked(sortKey == 10);
        this.sortDateRadio.setChecked(sortKey == 20);
        this.sortSizeRadio.setChecked(sortKey == 30);
        this.sortTypeRadio.setChecked(sortKey == 40);
    }

    private void onLayoutButtonClicked(int id) {
        int layout = layoutFor(id);
        // If the layout is the same, there is nothing to save or report. Sort clicks have no such
        // check because clicking the active key toggles its order.
        if (layout == this.options.getViewMode()) {
            return;
        }
        DirectoryConfig newOptions = new DirectoryConfig(this.options);
        newOptions.setViewMode(layout);
        if (applyOptions(newOptions)) {
            updateLayoutRadios();
            notifyLayoutChanged();
        }
    }

    private void updateLayoutRadios() {
        int layout = this.options.getViewMode();
        this.listRadio.setChecked(layout == 0);
        this.detailsRadio.setChecked(layout == 1);
        this.gridRadio.setChecked(layout == 2);
    }

    /**
     * The widgets bound in onViewCreated must already exist, since all three update calls use
     * them.
     */
    public void setDirectory(FileEntry directory) {
        this.directory = directory;
        this.options = ConfigService.getInstance().getConfig(getActivity(), directory);
        updateLayoutRadios();
        updateSortRadios();
        updateDirectionIcons();
    }

    @Override // android.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        OptionListener optionListener;
        // A target fragment that implements OptionListener takes precedence over the host context.
        if (getTargetFragment() != null && getTargetFragment() instanceof OptionListener) {
            optionListener = (OptionListener) getTargetFragment();
        } else if (!(context instanceof OptionListener)) {
            // Neither the target fragment nor the host listens: use a no-op listener
            optionListener = new OptionListener() {
                @Override
                public void onLayoutChanged(int layout) {
                }

                @Override
                public void onSortChanged(int sortKey, int sortOrder) {
                }
            };
        } else {
            optionListener = (OptionListener) context;
        }
        this.listener = optionListener;
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The widgets are looked up in onViewCreated, not here.
        return inflater.inflate(R.layout.fragment_view_option, container, false);
    }

    @Override // android.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apply_to_folders) {
            // Applies the options currently in effect for this directory.
            ConfigService.getInstance().applyToAllFolders(getActivity(), this.options);
            Toast.makeText(getActivity(), getString(R.string.msg_view_option_applied), Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the layout and sort buttons get click listeners; the arrow icons bound below are
        // used for display.
        view.findViewById(R.id.list_button).setOnClickListener(this.layoutClickListener);
        view.findViewById(R.id.details_button).setOnClickListener(this.layoutClickListener);
        view.findViewById(R.id.grid_button).setOnClickListener(this.layoutClickListener);
        view.findViewById(R.id.sort_name_button).setOnClickListener(this.sortClickListener);
        view.findViewById(R.id.sort_date_button).setOnClickListener(this.sortClickListener);
        view.findViewById(R.id.sort_size_button).setOnClickListener(this.sortClickListener);
        view.findViewById(R.id.sort_type_button).setOnClickListener(this.sortClickListener);
        this.listRadio = view.findViewById(R.id.list_radio);
        this.detailsRadio = view.findViewById(R.id.details_radio);
        this.gridRadio = view.findViewById(R.id.grid_radio);
        this.sortNameRadio = view.findViewById(R.id.sort_name_radio);
        this.sortDateRadio = view.findViewById(R.id.sort_date_radio);
        this.sortSizeRadio = view.findViewById(R.id.sort_size_radio);
        this.sortTypeRadio = view.findViewById(R.id.sort_type_radio);
        this.nameDirectionIcon = view.findViewById(R.id.direction_name_button);
        this.dateDirectionIcon = view.findViewById(R.id.direction_date_button);
        this.sizeDirectionIcon = view.findViewById(R.id.direction_size_button);
        this.typeDirectionIcon = view.findViewById(R.id.direction_type_button);
        Toolbar toolbar = view.findViewById(R.id.view_option_toolbar);
        toolbar.inflateMenu(R.menu.fragment_view_option);
        // The toolbar's own menu is separate from the fragment's options menu, so its clicks are
        // forwarded to onOptionsItemSelected here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override // android.widget.Toolbar.OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem item) {
                return ViewOptionFragment.this.onOptionsItemSelected(item);
            }
        });
    }
}
