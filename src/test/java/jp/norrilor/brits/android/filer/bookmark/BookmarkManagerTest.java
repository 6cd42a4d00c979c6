package jp.norrilor.brits.android.filer.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.norrilor.brits.android.filer.BookmarkActivity;
import jp.norrilor.brits.android.filer.TestHost;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.service.BookmarkProvider;

/** The bookmark manager renames, deletes and reorders the saved bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    private static BookmarkActivity start() {
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        TestHost.run(100);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private static List<String> saved() {
        List<String> names = new ArrayList<>();
        for (Bookmark b : BookmarkProvider.getInstance().getBookmarks()) {
            names.add(b.getName());
        }
        return names;
    }

    /** The view in the window with that id or showing that text, or null. */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && view.isShown()
            || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(String name) {
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPath("/storage/" + name);
        bookmark.setType(Bookmark.TYPE_FOLDER);
        BookmarkProvider.getInstance().add(bookmark);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        TestHost.run(10);
    }

    @Test
    public void listsRenamesDeletesAndReordersTheSavedBookmarks() {
        BookmarkActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
        empty.finish();

        for (String name : new String[] {"Music", "Photos", "Work", "Old"}) {
            save(name);
        }
        BookmarkActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(Arrays.asList("Music", "Photos", "Work", "Old"), rows(activity));

        // tap: rename
        list(activity).getChildAt(0).performClick();
        TestHost.run(10);
        TestHost.enter(activity, "BookmarkTaskFragmentNameDialogFragment", "Songs");
        assertEquals(Arrays.asList("Songs", "Photos", "Work", "Old"), rows(activity));
        assertEquals(Arrays.asList("Songs", "Photos", "Work", "Old"), saved());

        // long press selects, the title counts, delete removes the selected
        list(activity).getChildAt(3).performLongClick();
        TestHost.run(10);
        list(activity).getChildAt(1).performClick();
        TestHost.run(10);
        View window = activity.getWindow().getDecorView();
        assertTrue(find(window, 0, "2 selected") != null);
        find(window, R.id.menu_delete, "").performClick();
        TestHost.run(10);
        assertEquals(Arrays.asList("Songs", "Work"), rows(activity));
        assertEquals(Arrays.asList("Songs", "Work"), saved());

        // drag the first row by its grabber (right edge) below the second
        RecyclerView list = list(activity);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        float x = list.getWidth() - 2;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, first.getY() + first.getHeight() / 2f);
        touch(list, down, MotionEvent.ACTION_MOVE, x, second.getY() + second.getHeight() / 2f);
        touch(list, down, MotionEvent.ACTION_UP, x, second.getY() + second.getHeight() / 2f);
        assertEquals(Arrays.asList("Work", "Songs"), rows(activity));
        activity.finish();
        assertEquals(Arrays.asList("Work", "Songs"), rows(start()));
    }

    @Test
    public void aDragThatLeavesTheEdgeAndComesBackScrollsAtMostOneStepEach30Ms() {
        start().finish();
        for (int i = 0; i < 40; i++) {
            save("B" + i);
        }
        BookmarkActivity activity = start();
        RecyclerView list = list(activity);
        int[] scrolled = {0};
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolled[0] += dy;
            }
        });
        float x = list.getWidth() - 2;
        float edge = list.getHeight() - 2;
        // held past 500 ms, so a move near the edge scrolls; the finger leaves the edge and comes
        // back before the first 30 ms step
        long down = SystemClock.uptimeMillis() - 1000;
        touch(list, down, MotionEvent.ACTION_DOWN, x, list.getChildAt(0).getHeight() / 2f);
        for (float y : new float[] {edge, list.getHeight() / 2f, edge}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // at most one step each 30 ms
        TestHost.run(300);
        assertTrue(scrolled[0] > 0);
        assertTrue(scrolled[0] <= 10 * activity.getResources().getDimensionPixelSize(R.dimen.scroll_speed));
        touch(list, down, MotionEvent.ACTION_UP, x, edge);
    }
}
