package jp.norrilor.brits.android.filer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;

/**
 * Display utilities.
 */
public class ActivityUtils {
    /**
     * Get theme id by theme code.
     * @param theme Theme code.
     * @return Package resource theme id.
     */
    public static int themeFor(int theme) {
        // Codes 1 and 2 select the dark and full screen styles; any other code, including 0, falls
        // back to the light style.
        switch (theme) {
            case 1:
                return R.style.DarkTheme;
            case 2:
                return R.style.FullScreenTheme;
            default:
                return R.style.LightTheme;
        }
    }

    /**
     * Apply theme for the specified activity and return it.
     */
    public static int applyTheme(Activity activity, int theme) {
        activity.setTheme(themeFor(theme));
        // Returns the code, not the style id, so callers can keep the code.
        return theme;
    }

    /**
     * No title is given to the chooser. If no activity can handle it, a toast is shown instead.
     */
    private static void launchChooser(Activity parent, Intent intent) {
        try {
            parent.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(parent, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open 'share with other app' chooser with multiple files.
     * @param parent Activity instance.
     * @param files List of file entries.
     */
    public static void shareFiles(Activity parent, List<FileEntry> files) {
        // An empty list still launches the chooser, with an empty stream list.
        ArrayList<Uri> uris = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        for (FileEntry fileEntry : files)
            uris.add(fileEntry.toUri(parent));

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Grants read access only, as single-file sharing does.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The files may have different types, so the generic type is used.
        intent.setType("*/*");
        launchChooser(parent, intent);
    }

    /**
     * Open 'share with other app' chooser.
     * @param parent Activity instance.
     * @param file File entry to open.
     */
    public static void shareFile(Activity parent, FileEntry file) {
        // Send intent to others.
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, file.toUri(parent));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Directories and files without a known type keep this generic type.
        intent.setType("*/*");

        // Use the file's own mime type when it is known.
        if (!file.isDirectory()) {
            String mimeType = file.getMimeType();
            if (!TextUtils.isEmpty(mimeType))
                intent.setType(mimeType);
        }

        launchChooser(parent, intent);
    }

    /**
     * Set the system ui color to indicate whether the app theme is light or heavy.
     * @param view The root view.
     * @param themeId Current theme id.
     */
    public static void setLightSystemUi(View view, int themeId) {
        // Does nothing on API 28 and above; only older releases are adjusted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return;
        if (view == null)
            return; // We need valid view.

        int uiOptions = view.getSystemUiVisibility();

        // Code 0 is treated as the light theme, matching the fallback in themeFor; it gets the
        // light status bar flag.
        if (themeId != 0)
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // The navigation bar flag is changed only on exactly API 27.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            if (themeId != 0)
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        view.setSystemUiVisibility(uiOptions);
    }
}
