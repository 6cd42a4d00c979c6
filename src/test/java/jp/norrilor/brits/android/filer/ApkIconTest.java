/*
 * Checks that a list row for an APK file ends up showing a bitmap icon taken from the archive
 * itself. The test builds a real APK on disk with the external aapt tool and starts the list
 * activity on the test storage. It then polls until the row's icon view is visible and holds a
 * BitmapDrawable.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norrilor.brits.android.filer.free.R;

/** An APK in the list shows its application icon, loaded by the app's Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ApkIconTest {

    /**
     * The storage starts empty; the test writes the APK sources and tiny.apk into it itself.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage();

    @Test
    public void apkRowShowsTheArchivesIcon() throws Exception {
        // A tiny APK, built here by aapt: a manifest whose application icon is a green PNG.
        File src = storage.newFolder("apk");
        TestHost.write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.example.tiny\"><application android:icon=\"@drawable/icon\" /></manifest>");
        BufferedImage png = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 48 * 48; i++) {
            // Index i walks the 48 by 48 image row by row, at column i % 48 and row i / 48, so i =
            // 50 paints (2, 1). Every pixel gets the same opaque colour.
            png.setRGB(i % 48, i / 48, 0xff00ff00);
        }
        new File(src, "res/drawable").mkdirs();
        ImageIO.write(png, "png", new File(src, "res/drawable/icon.png"));
        // aapt must exit with 0, or the assertion stops the test before the app runs. -I gives
        // aapt the framework resources that the android: namespace refers to, and inheritIO passes
        // its messages to the test output.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", storage.file("tiny.apk").getPath()).inheritIO().start().waitFor());

        FileListActivity activity = TestHost.start();
        // A failed load falls back to the type avatar and leaves the icon image hidden.
        ImageView icon = TestHost.row(activity, "tiny.apk").findViewById(R.id.icon_image);
        // The icon finishes loading later than the list, so the check is polled. Requiring a
        // BitmapDrawable tells the decoded archive icon apart from any other drawable in the view.
        assertTrue(TestHost.runUntil(() -> icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable));
    }
}
