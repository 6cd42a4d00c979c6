/*
 * On a sw600dp layout, checks that the breadcrumb bar reads as the current path with separators
 * and that a crumb navigates. The test opens Pictures and then cats through
 * BrowseNavigationTest.open and collects the text of every visible child of the bar. It then taps
 * the storage root crumb and reads the resulting listing with TestHost.screen.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.norrilor.brits.android.filer.free.R;

/** Browsing on a wide screen: the breadcrumb bar above the list shows the path and opens its folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BreadcrumbTest {

    @Rule
    public TestHost.Storage storage = new TestHost.Storage("Pictures/cats/tom.png");

    @Test
    public void showsThePathAndATapOpensThatFolder() {
        FileListActivity activity = TestHost.start();
        BrowseNavigationTest.open(activity, "Pictures");
        BrowseNavigationTest.open(activity, "cats");

        // The bar is the RecyclerView with id list inside the file_hierarchy view, the same view
        // BrowseNavigationTest.panelRow scans.
        RecyclerView bar = activity.findViewById(R.id.file_hierarchy).findViewById(R.id.list);
        List<String> crumbs = new ArrayList<>();
        View storageCrumb = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // A child is read whether it is a TextView itself or holds one with id text, so both
            // crumbs and the › separators yield a string.
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.text);
            crumbs.add(text.getText().toString());
            // Remembers the child that reads Internal storage; if none does, it stays null and the
            // click below fails.
            storageCrumb = "Internal storage".contentEquals(text.getText()) ? child : storageCrumb;
        }
        // Only the last five entries are compared, so anything the bar shows before the storage
        // root does not matter.
        assertEquals(Arrays.asList("Internal storage", "›", "Pictures", "›", "cats"),
            crumbs.subList(crumbs.size() - 5, crumbs.size()));

        storageCrumb.performClick();
        TestHost.waitForList(activity);
        // The root holds only Pictures, the single top folder the rule created, so the listing is
        // the title, one folder header and that row.
        assertEquals(Arrays.asList("Internal storage", "[1 folder]", "Pictures"), TestHost.screen(activity));
    }
}
