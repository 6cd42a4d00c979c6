/*
 * Drives a VideoView together with a seek bar, two time labels and a play/pause button, and
 * reports state changes to an optional Listener. Wire it with setVideoView and setControls before
 * setVideo, which loads a URI and resets the UI. onPrepared then enables the controls, seeks to
 * the requested start and plays if asked. While playing, a runnable posted on a Handler refreshes
 * the bar and labels once per second of video. Dragging the bar pauses playback, seeks as the
 * thumb moves and resumes afterwards if the video was playing.
 */
package jp.norrilor.brits.android.filer.ui.view.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import jp.norrilor.brits.android.filer.free.R;

/**
 * ビデオ再生、Seekbarの制御
 */
public class VideoController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * onStateChanged receives 0 after a start, 1 after a pause, 2 on completion, 10 when a drag
     * begins and 11 when it ends.
     */
    public interface Listener {
        void onReset(VideoController controller);
        void onStateChanged(VideoController controller, int state);
    }
    private VideoView videoView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View playButton;
    private View playIcon;
    private View pauseIcon;
    /**
     * Whether to play when preparation ends; a drag also reuses it to remember whether playback
     * was running.
     */
    private boolean autoPlay = false;
    /**
     * Position in ms that onPrepared seeks to.
     */
    private int seekPosition = 0;
    private boolean prepared = false;
    /**
     * True while the user drags the seek bar; it stops the updater from rescheduling and lets
     * onProgressChanged seek.
     */
    private boolean seeking = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the controller.
     */
    private Handler handler = new Handler();

    private Listener listener = null;

    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(this, state);
        }
    }

    /**
     * Drops the leftover milliseconds and shows hours only when needed: 3,725,000 ms gives
     * 1:02:05, and 65,000 ms gives 01:05.
     */
    private String formatTime(int milliSec) {
        int sec = milliSec / 1000;
        int numHour;
        int numMin;
        int numSec = sec % 60;
        numMin = (sec / 60) % 60;
        numHour = sec / (60 * 60);
        if (numHour > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", numHour, numMin, numSec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", numMin, numSec);
        }
    }

    /**
     * Dereferences seekBar and playButton, so setControls must have run before setVideo calls
     * this.
     */
    private void resetUi() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
        seekBar.setProgress(0);
        playButton.setAlpha(1);
    }

    private void startPlayback() {
        if (videoView == null) {
            return;
        }
        startProgressUpdates();
        videoView.start();
    }

    private void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private void togglePlayback() {
        int state;
        if (videoView == null || !prepared) {
            return;
        }
        if (videoView.isPlaying()) {
            pausePlayback();
            state = 1;
        } else {
            startPlayback();
            state = 0;
        }
        notifyState(state);
    }

    /**
     * Maps the position onto the bar's 0 to 1000 range (30,000 ms of 120,000 ms gives 250) and
     * returns the raw position for the updater's timing. Before preparation, or with an unknown
     * duration, the bar and labels are cleared.
     */
    private int updateProgress() {
        if (videoView == null) {
            return 0;
        }
        long position = videoView.getCurrentPosition();
        long durationMs = videoView.getDuration();
        if (prepared && durationMs > 0) {
            seekBar.setProgress((int) (1000 * position / durationMs));
            currentTimeText.setText(formatTime((int) position));
            totalTimeText.setText(formatTime((int) durationMs));
        } else {
            seekBar.setProgress(0);
            currentTimeText.setText("");
            totalTimeText.setText("");
        }
        if (isPlaying()) {
            playIcon.setVisibility(View.GONE);
            pauseIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.VISIBLE);
            pauseIcon.setVisibility(View.GONE);
        }
        return (int) position;
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int videoPosition = updateProgress();
            if (!seeking) {
                if (videoView.isPlaying()) {
                    // Reschedules for the next whole second of video: at 2,300 ms the delay is 700
                    // ms. The chain ends when playback stops or a drag begins.
                    handler.postDelayed(progressUpdater, 1000 - videoPosition % 1000);
                }
            }
        }
    };

    public int getCurrentPosition() {
        return videoView != null ?
                videoView.getCurrentPosition() : 0;
    }

    /**
     * Only stores the values; they take effect at the next onPrepared.
     */
    public void setStartState(int position, boolean playing) {
        seekPosition = position;
        autoPlay = playing;
    }

    public void setVideo(Uri uri, int startPosition, boolean playing) {
        if (videoView != null) {
            videoView.setVideoURI(uri);
        }
        // Until onPrepared sets this again, toggle, restart and drags are ignored.
        prepared = false;
        seeking = false;
        seekPosition = startPosition;
        autoPlay = playing;
        stopProgressUpdates();
        resetUi();
    }

    public void setControls(SeekBar seekBar, TextView currentTimeText, TextView totalTimeText, View playIcon, View pauseIcon, View playButton) {
        this.seekBar = seekBar;
        this.currentTimeText = currentTimeText;
        this.totalTimeText = totalTimeText;
        this.playIcon = playIcon;
        this.pauseIcon = pauseIcon;
        this.playButton = playButton;
        // A 0 to 1000 range gives per-mille precision whatever the video's length; both controls
        // stay disabled until onPrepared.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);
        playButton.setOnClickListener(this);
        playButton.setEnabled(false);
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return videoView != null ?
                videoView.isPlaying() : false;
    }

    public void pausePlayback() {
        if (videoView == null) {
            return;
        }
        videoView.pause();
        stopProgressUpdates();
        updateProgress();
    }

    public boolean restart() {
        if (videoView == null || !prepared) {
            return false;
        }
        videoView.seekTo(0);
        startPlayback();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_play) {
            togglePlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null && prepared) {
            listener.onStateChanged(this, 2);
        }
    }

    /**
     * Returning false lets MediaPlayer go on to call onCompletion, whose prepared check keeps
     * state 2 from reaching the listener if the video never prepared.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        currentTimeText.setText("");
        totalTimeText.setText("");
        seekBar.setEnabled(false);
        playButton.setEnabled(false);
        playButton.setAlpha(0);
        videoView.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onReset(this);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        seekBar.setEnabled(true);
        playButton.setEnabled(true);
        if (autoPlay) {
            startPlayback();
        } else {
            startProgressUpdates();
        }
        // The requested start position is applied once the player is ready, whether or not it
        // plays.
        videoView.seekTo(seekPosition);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (!seeking) {
            return;
        }
        // The duration is widened to long before multiplying, since a long video's length in ms
        // times 1000 can exceed int range.
        long position = ((long)videoView.getDuration() * progress / 1000);

        videoView.seekTo((int)position);
        currentTimeText.setText(formatTime((int) position));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!prepared) {
            return;
        }
        seeking = true;
        // Saves whether the video was playing, so onStopTrackingTouch resumes only in that case.
        autoPlay = videoView.isPlaying();
        videoView.pause();
        stopProgressUpdates();
        notifyState(10);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!seeking) {
            return;
        }
        seeking = false;
        if (autoPlay) {
            videoView.start();
        }
        startProgressUpdates();
        notifyState(11);
    }
}
