/*
 * Drives the video viewer opened on files in Movies, with Robolectric's VideoView as the player.
 * The test sets a duration and calls the prepared or error listener itself, then checks the play
 * state, the time texts, the seek bar and the next and previous buttons. In the default order
 * a.mp4, b.mp4 and c.mp4 follow by name. notes.txt, which would sort after c.mp4, is left out,
 * since next is disabled on c.mp4. A sort saved for the folder changes that order.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.DirectoryConfig;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.service.ConfigService;

/**
 * The video viewer. The host's media engine is Robolectric's VideoView: the test prepares
 * the video (as the engine would once it has read the file) and reports errors.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {

    /**
     * Given out of order, the files get sizes of b.mp4 1 byte, c.mp4 2, a.mp4 3 and notes.txt 4,
     * so ordering by size differs from ordering by name.
     */
    @Rule
    public TestHost.Storage storage = new TestHost.Storage(
        "Movies/b.mp4", "Movies/c.mp4", "Movies/a.mp4", "Movies/notes.txt");

    private VideoViewerActivity open(String name) {
        // The write grant is added to the read grant that view always sets.
        return TestHost.view(VideoViewerActivity.class, storage.file("Movies/" + name), "video/mp4",
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void playsPausesSeeksStepsThroughThePlaylistAndHidesControls() {
        VideoViewerActivity activity = open("b.mp4");
        assertEquals("b.mp4", activity.getActionBar().getTitle());
        assertEquals(Uri.fromFile(storage.file("Movies/b.mp4")).toString(), engine(activity).getVideoURIString());
        View controls = activity.findViewById(R.id.control_panel);
        assertEquals(View.GONE, controls.getVisibility());

        // Preparing starts playback without a tap.
        prepare(activity, 120_000);
        assertTrue(((VideoView) activity.findViewById(R.id.video)).isPlaying());
        activity.findViewById(R.id.container_cover).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_pause).getVisibility());
        // fab_play toggles, so from playing it pauses and shows the play icon.
        activity.findViewById(R.id.fab_play).performClick();
        assertFalse(((VideoView) activity.findViewById(R.id.video)).isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_play).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The seek bar's listener is called directly around setProgress, start before and stop
        // after, as a drag would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(250);
        drag.onStopTrackingTouch(seekBar);
        TestHost.run(100);
        // With a 120 s video, progress 250 is expected at 00:30, a quarter of the way, and the end
        // text shows the full length.
        assertEquals("00:30", text(activity, R.id.text_pos));
        assertEquals("02:00", text(activity, R.id.text_end));
        assertEquals(250, seekBar.getProgress());

        View next = activity.findViewById(R.id.fab_next);
        View prev = activity.findViewById(R.id.fab_prev);
        next.performClick();
        assertEquals("c.mp4", activity.getActionBar().getTitle());
        // c.mp4 is last by name, so next is disabled and dimmed to an alpha of about 0.35.
        assertFalse(next.isEnabled());
        assertEquals(0.35f, next.getAlpha(), 0.01f);
        prepare(activity, 60_000);
        // The player was paused before the switch, so the new video stays paused once prepared.
        assertFalse(((VideoView) activity.findViewById(R.id.video)).isPlaying());
        assertEquals("01:00", text(activity, R.id.text_end));

        activity.findViewById(R.id.fab_play).performClick();
        assertTrue(((VideoView) activity.findViewById(R.id.video)).isPlaying());
        activity.findViewById(R.id.container_cover).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        prev.performClick();
        // Two steps back from c.mp4 pass b.mp4 and reach a.mp4, the first, where prev is disabled
        // and next is enabled again.
        prev.performClick();
        assertEquals("a.mp4", activity.getActionBar().getTitle());
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        prepare(activity, 10_000);
        // The player was playing at this switch, so a.mp4 starts on its own.
        assertTrue(((VideoView) activity.findViewById(R.id.video)).isPlaying());
        // After 1900 ms of main clock since the tap (100 of them in prepare), the controls still
        // show, and 200 ms more hides them.
        TestHost.run(1800);
        assertEquals(View.VISIBLE, controls.getVisibility());
        TestHost.run(200);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void followsTheFolderSortAndResetsOnAnError() {
        DirectoryConfig bySizeDown = new DirectoryConfig();
        // The sort is saved for the Movies folder before the viewer opens, so the viewer reads it
        // when it builds its playlist.
        bySizeDown.setSortKey(30);
        bySizeDown.setSortOrder(-1);
        ConfigService.getInstance().saveConfig(RuntimeEnvironment.getApplication(),
            new DocumentUriResolver(storage.file("Movies")), bySizeDown);
        VideoViewerActivity activity = open("c.mp4");
        View next = activity.findViewById(R.id.fab_next);
        View prev = activity.findViewById(R.id.fab_prev);
        // c.mp4 has a video on each side with b.mp4 after it, which matches sizes in decreasing
        // order: a 3 bytes, c 2, b 1.
        assertTrue(next.isEnabled());
        assertTrue(prev.isEnabled());
        next.performClick();
        assertEquals("b.mp4", activity.getActionBar().getTitle());

        prepare(activity, 60_000);
        // The error is reported through the listener the viewer registered, as the player would
        // report it.
        engine(activity).getOnErrorListener().onError(null, 1, 0);
        // After an error, the end time is blank, seeking is off and the video view is made
        // invisible.
        assertEquals("", text(activity, R.id.text_end));
        assertFalse(activity.findViewById(R.id.seek_bar).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video).getVisibility());
    }

    @Test
    public void aVideoOfZeroLengthShowsNoTimes() {
        VideoViewerActivity activity = open("a.mp4");
        // A length of 0 leaves the end text blank rather than showing a time.
        prepare(activity, 0);
        assertEquals("", text(activity, R.id.text_end));
    }

    private static ShadowVideoView engine(VideoViewerActivity activity) {
        // Robolectric's shadow of the layout's VideoView records the URI and listeners and takes a
        // duration.
        return shadowOf((VideoView) activity.findViewById(R.id.video));
    }

    /** The engine has read the video: it knows the length and tells the player it is prepared. */
    private static void prepare(VideoViewerActivity activity, int durationMillis) {
        // The duration is set before the listener runs, so the viewer can read the length when it
        // is told it is prepared.
        engine(activity).setDuration(durationMillis);
        engine(activity).getOnPreparedListener().onPrepared(null);
        // This step lets the viewer's posted updates reach the texts.
        TestHost.run(100);
    }

    private static String text(VideoViewerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
