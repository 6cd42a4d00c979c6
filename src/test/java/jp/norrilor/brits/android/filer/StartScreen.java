/*
 * Under Robolectric, makes the folder from start.dir the internal storage and registers the
 * documents provider. It then starts the file list and prints its title and rows, one per line.
 */
package jp.norrilor.brits.android.filer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start under Robolectric (run by Start): the host's part only (with the stand-in
 * documents provider from stubs/), then FileListActivity, then what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class StartScreen {

    @Test
    public void start() {
        // A relative argument is resolved against the working directory.
        File folder = new File(System.getProperty("start.dir")).getAbsoluteFile();
        TestHost.installStorage(folder);
        TestHost.registerDocumentsProvider();
        FileListActivity activity = TestHost.start();
        // Only rows the list has laid out are printed, and the tall screen set in @Config lets it
        // lay out many of them.
        for (String line : TestHost.screen(activity)) {
            System.out.println(line);
        }
    }
}
