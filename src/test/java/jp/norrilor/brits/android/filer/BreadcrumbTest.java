package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.norrilor.brits.android.filer.free.R;

/** Job 1 on a wide screen: the breadcrumb bar above the list shows the path and opens its folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BreadcrumbTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void showsThePathAndATapOpensThatFolder() throws Exception {
        File root = temp.newFolder("storage");
        TestHost.write(new File(root, "Pictures/cats/tom.png"), "png");
        TestHost.installStorage(root);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertTrue(TestHost.waitForList(activity));
        TestHost.row(activity, "Pictures").performClick();
        TestHost.waitForList(activity);
        TestHost.row(activity, "cats").performClick();
        TestHost.waitForList(activity);

        RecyclerView bar = activity.findViewById(R.id.file_hierarchy).findViewById(R.id.list);
        List<String> crumbs = new ArrayList<>();
        View storage = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.text);
            crumbs.add(text.getText().toString());
            storage = "Internal storage".contentEquals(text.getText()) ? child : storage;
        }
        assertEquals(Arrays.asList("Internal storage", "›", "Pictures", "›", "cats"),
            crumbs.subList(crumbs.size() - 5, crumbs.size()));

        storage.performClick();
        TestHost.waitForList(activity);
        assertEquals(Arrays.asList("Internal storage", "[1 folder]", "Pictures"), TestHost.screen(activity));
    }
}
