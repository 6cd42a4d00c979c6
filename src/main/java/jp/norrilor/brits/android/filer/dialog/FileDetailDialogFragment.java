/*
 * Shows a details dialog for one or more file entries handed over as a parcelable array in the
 * arguments. onCreate restores the entries and the locale date and time formats, and
 * onCreateDialog inflates a themed layout, binds its views and calls populateViews. populateViews
 * picks a mode (single file, folder or several entries) and fills or hides each row by that mode.
 * For a folder or several entries it starts a FolderSizeTask, whose progress callbacks rewrite the
 * size and count rows. For a single image it starts a MetadataLoader that reads dimensions and
 * EXIF off the main thread and hands them back through a weak reference; onDestroy cancels the
 * size task and drops its listener.
 */
package jp.norrilor.brits.android.filer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.AppPreferences;
import jp.norrilor.brits.android.filer.task.FolderSizeTask;
import jp.norrilor.brits.android.filer.task.FolderSizeTask.FolderSizeListener;
import jp.norrilor.brits.android.filer.util.ActivityUtils;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.util.ImageUtils;
import jp.norrilor.brits.android.filer.util.ImageUtils.ExifInfo;

public class FileDetailDialogFragment extends DialogFragment {
    /**
     * Carries the background results from doInBackground to the main thread; doInBackground fills
     * both fields before returning.
     */
    static class FileDetails {
        ExifInfo info;
        Point dimensions;
    }

    /**
     * Reads image size and EXIF on a pool thread. It holds the fragment only weakly, so a pending
     * load does not keep a closed dialog's fragment reachable.
     */
    static class MetadataLoader extends AsyncTask<FileEntry, Void, FileDetails> {
        private WeakReference<FileDetailDialogFragment> fragmentRef;

        private MetadataLoader(FileDetailDialogFragment fragment) {
            fragmentRef = new WeakReference<FileDetailDialogFragment>(fragment);
        }

        @Override
        protected FileDetails doInBackground(FileEntry... params) {
            // Only the first parameter is read; startMetadataLoad passes exactly one entry.
            FileEntry file = params[0];
            FileDetails fileDetails = new FileDetails();
            fileDetails.dimensions = ImageUtils.readImageSize(file);
            fileDetails.info = ImageUtils.readExif(file);

            return fileDetails;
        }

        @Override
        protected void onPostExecute(FileDetails fileDetails) {
            // The reference is empty once the fragment has been garbage collected, and then the
            // result is simply dropped.
            FileDetailDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showMetadata(fileDetails);
            }
        }
    }

    /**
     * The count test comes before the directory test, so two selected folders give MODE_MULTIPLE,
     * not MODE_FOLDER. It needs a non-empty files array, because file is files[0].
     */
    private int resolveMode() {
        if (files.length > 1) {
            return MODE_MULTIPLE;
        } else if (file.isDirectory()) {
            return MODE_FOLDER;
        }

        return MODE_FILE;
    }

    private static final int MODE_FILE = 0;

    private static final int MODE_FOLDER = 1;

    private static final int MODE_MULTIPLE = 2;

    /**
     * Recomputed by populateViews before any update method reads it.
     */
    private int mode = MODE_FILE;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    /**
     * Filled in onCreate from the "files" argument; file below is always its first element, or
     * null when the array is missing or empty.
     */
    private FileEntry[] files = null;

    private FileEntry file = null;

    private FolderSizeTask sizeTask = null;

    private TextView nameText = null;

    private TextView locationText = null;

    private TextView sizeText = null;

    private TextView modifiedText = null;

    private TextView containsText = null;

    private TextView dimensionsText = null;

    private TextView cameraText = null;

    private CheckBox writeCheck = null;

    private CheckBox readCheck = null;

    private View locationLayout = null;

    private View modifiedLayout = null;

    private View containsLayout = null;

    private View attributeLayout = null;

    private View dimensionsLayout = null;

    private View cameraLayout = null;

    /**
     * Forwards FolderSizeTask progress to updateCounts; the parameter named files shadows the
     * field of the same name.
     */
    private FolderSizeListener folderSizeListener = new FolderSizeListener() {
        @Override
        public void onProgress(int files, int folders, long totalSize) {
            updateCounts(files, folders, totalSize);
        }
    };

    /**
     * Stores the list in the arguments so it survives re-creation. The rest of the class reads the
     * first entry, so the list is expected to hold at least one.
     */
    public static FileDetailDialogFragment newInstance(List<FileEntry> files) {
        FileDetailDialogFragment fragment = new FileDetailDialogFragment();
        FileEntry[] entries = new FileEntry[files.size()];
        Bundle args = new Bundle();
        args.putParcelableArray("files", files.toArray(entries));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called repeatedly as the size task reports progress, so each call overwrites the previous
     * text. The size is formatted with a line break as the separator. In folder mode the file and
     * folder counts fill the contains row. With several entries there is no single name, so the
     * counts take the place of the name.
     */
    private void updateCounts(int files, int folders, long totalSize) {
        String formattedSize = FileUtils.formatSizeWithSuffix(totalSize,
                getActivity(), "\n");
        sizeText.setText(formattedSize);

        String contains = getResources().getQuantityString(R.plurals.files,
                files, files) + "\n";

        contains += getResources().getQuantityString(R.plurals.folders,
                folders, folders);

        if (mode == MODE_FOLDER) {
            containsText.setText(contains);
        } else if (mode == MODE_MULTIPLE) {
            nameText.setText(contains);
        }
    }

    private void bindViews(View view) {
        nameText = view.findViewById(R.id.name_text);
        locationText = view.findViewById(R.id.location_text);
        sizeText = view.findViewById(R.id.size_text);
        dimensionsText = view.findViewById(R.id.dimensions_text);
        cameraText = view.findViewById(R.id.camera_text);
        modifiedText = view.findViewById(R.id.modified_text);
        containsText = view.findViewById(R.id.contains_text);
        writeCheck = view.findViewById(R.id.write_check);
        readCheck = view.findViewById(R.id.read_check);
        locationLayout = view.findViewById(R.id.location_layout);
        modifiedLayout = view.findViewById(R.id.modified_layout);
        containsLayout = view.findViewById(R.id.contains_layout);
        attributeLayout = view.findViewById(R.id.attribute_layout);
        dimensionsLayout = view.findViewById(R.id.dimensions_layout);
        cameraLayout = view.findViewById(R.id.camera_layout);
    }

    /**
     * Runs on the main thread from onPostExecute. It reveals the dimension row, which
     * updateVisibility had hidden. The camera row is shown only if at least one EXIF value
     * produced text.
     */
    private void showMetadata(FileDetails details) {
        dimensionsLayout.setVisibility(View.VISIBLE);
        dimensionsText.setText(String.format(Locale.getDefault(), "%d x %d",
                details.dimensions.x, details.dimensions.y));

        StringBuilder cameraSB = new StringBuilder();

        // Make and model are joined by one space, and a line break follows them only if either was
        // present.
        if (!TextUtils.isEmpty(details.info.make)) {
            cameraSB.append(details.info.make);
        }
        if (!TextUtils.isEmpty(details.info.model)) {
            if (cameraSB.length() > 0) {
                cameraSB.append(" ");
            }
            cameraSB.append(details.info.model);
        }
        if (cameraSB.length() > 0) {
            cameraSB.append("\n");
        }
        // A value of zero or less counts as absent. Each present value is followed by three spaces
        // as a separator.
        if (details.info.fNumber > 0) {
            cameraSB.append("ƒ/");
            cameraSB.append(ImageUtils.formatDisplay(details.info.fNumber));
            cameraSB.append("   ");
        }
        if (details.info.exposureTime > 0) {
            cameraSB.append(ImageUtils.formatExposure(getContext(),
                    details.info.exposureTime));
            cameraSB.append("   ");
        }
        if (details.info.focalLength > 0) {
            cameraSB.append(ImageUtils.formatShort(
                    details.info.focalLength));
            cameraSB.append("mm");
            cameraSB.append("   ");
        }
        if (details.info.iso > 0) {
            cameraSB.append("ISO");
            cameraSB.append(details.info.iso);
            cameraSB.append("   ");
        }

        // trim drops the trailing spaces, and also a lone line break when only make or model was
        // present. For example, with no make or model and ISO 100, the text "ISO100   " becomes
        // "ISO100".
        String cameraData = cameraSB.toString().trim();
        if (!TextUtils.isEmpty(cameraData)) {
            cameraLayout.setVisibility(View.VISIBLE);
            cameraText.setText(cameraData);
        }

    }

    /**
     * The whole files array goes to the task. The flag is true only in folder mode, because
     * populateViews calls this only for folder and multiple modes.
     */
    private void startFolderSize(boolean calculate) {
        sizeTask = new FolderSizeTask(calculate);
        sizeTask.setListener(folderSizeListener);
        sizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
    }

    // Only an image file carries image dimensions and EXIF data
    private boolean isImageFile() {
        return mode == MODE_FILE && file != null && file.getType() ==
                FileUtils.CAT_IMAGE;
    }

    /**
     * The loader gets the fragment through its weak reference and a single entry, the first one.
     */
    private void startMetadataLoad() {
        MetadataLoader task = new MetadataLoader(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    /**
     * The boxes show whether the single entry can be read and written. They are left untouched for
     * several entries.
     */
    private void updateChecks() {
        if (mode == MODE_MULTIPLE) {
            return;
        }

        readCheck.setChecked(file.canRead());
        writeCheck.setChecked(file.canWrite());
    }

    /**
     * The mode must be resolved first, because every later step branches on it. updateVisibility
     * hides the dimension and camera rows before a metadata load can show them again.
     */
    private void populateViews() {
        mode = resolveMode();
        updateVisibility();
        updateName();
        updateLocation();
        updateSize();
        updateModified();
        updateChecks();
        if (mode != MODE_FILE) {
            startFolderSize(mode == MODE_FOLDER);
        }
        if (isImageFile()) {
            startMetadataLoad();
        }
    }

    /**
     * Compares each entry's parent id with the first one and stops at the first difference. For
     * example, parents a, a, b end at the third entry with the "multiple folders" string, while a
     * single entry shows its own parent id.
     */
    private void updateLocation() {
        String parentId = null;
        String location = null;

        for (FileEntry file : files) {
            parentId = file.getParentId();

            if (location == null) {
                location = parentId;
            } else if (!location.equals(parentId)) {
                location = getString(R.string.multiple_folders);
                break;
            }
        }

        // If the location is still null, the text is set to empty rather than to null.
        if (location != null) {
            locationText.setText(location);
        } else {
            locationText.setText("");
        }
    }

    /**
     * A timestamp of zero or less shows the "unknown" string. Otherwise the date and time are
     * formatted separately and joined with two spaces.
     */
    private void updateModified() {
        if (mode == MODE_MULTIPLE) {
            return;
        }

        long lastModified = file.getLastModified();
        String modifiedString;

        if (lastModified > 0) {
            Date date = new Date(lastModified);
            String modifiedDate = dateFormat.format(date);
            String modifiedTime = timeFormat.format(date);
            modifiedString = modifiedDate + "  " + modifiedTime;
        } else {
            modifiedString = getString(R.string.unknown);
        }

        modifiedText.setText(modifiedString);
    }

    private void updateName() {
        if (mode == MODE_MULTIPLE) {
            return;
        }

        nameText.setText(file.getDisplayName());
    }

    /**
     * Only a single file's size is set here. Folder and multi-entry sizes arrive later through
     * updateCounts.
     */
    private void updateSize() {
        if (mode != MODE_FILE) {
            return;
        }

        String sizeSuffix = FileUtils.formatSizeWithSuffix(file.getSize(),
                getActivity(), "\n");
        sizeText.setText(sizeSuffix);
    }

    private void updateVisibility() {
        // The location row is shown only for several entries or a virtual entry.
        if (mode == MODE_MULTIPLE || file.isVirtual()) {
            locationLayout.setVisibility(View.VISIBLE);
        } else {
            locationLayout.setVisibility(View.GONE);
        }

        modifiedLayout.setVisibility(mode == MODE_MULTIPLE ? View.GONE :
                View.VISIBLE);
        containsLayout.setVisibility(mode == MODE_FOLDER ?
                View.VISIBLE : View.GONE);
        // The attribute row is hidden for several entries or when the entry reports no attributes.
        attributeLayout.setVisibility(mode == MODE_MULTIPLE ||
                !file.hasAttributes() ? View.GONE : View.VISIBLE);
        // Both rows stay hidden until MetadataLoader delivers results through showMetadata.
        dimensionsLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used only to obtain the user's date and time formats.
        Context context = getActivity().getApplicationContext();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        Bundle args = getArguments();
        if (args != null && args.containsKey("files")) {
            // A re-created fragment unparcels a plain Parcelable array, so it is copied.
            Parcelable[] parcelables = args.getParcelableArray("files");
            files = Arrays.copyOf(parcelables, parcelables.length, FileEntry[].class);
        }
        // file stays null when no entries were passed.
        if (files != null && files.length > 0) {
            file = files[0];
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Wraps the context in the theme chosen in preferences, so that the inflated layout and
        // the dialog both use that theme.
        int theme = ActivityUtils.themeFor(AppPreferences.getInstance(getContext())
                .getThemeId());
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getContext(),
                theme);
        View dialogView = LayoutInflater.from(contextWrapper)
                .inflate(R.layout.dlg_file_detail, null);

        // bindViews must run before populateViews, because every update method writes to the bound
        // views.
        bindViews(dialogView);
        populateViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        builder.setView(dialogView);
        // The only button is a negative one labelled OK with no listener, so pressing it just
        // closes the dialog.
        builder.setNegativeButton(getString(R.string.ok), null);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling and clearing the listener keeps late progress callbacks from writing to the
        // views of a destroyed fragment.
        if (sizeTask != null) {
            sizeTask.cancel();
            sizeTask.setListener(null);
            sizeTask = null;
        }
    }
}
