package com.ixrario.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Control bar laid over the bottom of the video: play/pause, a seek bar with the buffered part,
 * a fullscreen toggle and the click-through. Every control asks the bound VideoMediaControl what
 * it may do; with none bound, the controls do nothing.
 */
public class VideoMediaController extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /** The seek bar's steps over the whole duration. */
    static final int SEEK_MAX = 1000;

    public interface VideoMediaControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int position);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekForward();
        boolean canSeekBackward();
        boolean canToggleFullscreen();
        boolean isFullScreen();
        void enterFullScreen();
        void exitFullScreen();
        void openClickThrough();
    }

    VideoMediaControl player;
    final Button playPauseButton;
    final SeekBar seekBar;
    final Button fullscreenButton;
    final Button clickThroughButton;
    /**
     * A single task instance lets show's removeCallbacks cancel the earlier chain.
     */
    private final ControllerRefreshTask refreshTask = new ControllerRefreshTask(this);

    public VideoMediaController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // Alpha 0x99 is 153 of 255, so black at 60% opacity lets the video show through.
        setBackgroundColor(0x99000000);
        // Hidden until show; the refresh task only reschedules itself while the bar is visible.
        setVisibility(INVISIBLE);
        playPauseButton = new Button(context);
        playPauseButton.setOnClickListener(this);
        addView(playPauseButton);
        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        fullscreenButton = new Button(context);
        fullscreenButton.setOnClickListener(this);
        addView(fullscreenButton);
        clickThroughButton = new Button(context);
        clickThroughButton.setText(R.string.click_through);
        clickThroughButton.setOnClickListener(this);
        addView(clickThroughButton);
        // With no player bound yet, this shows progress 0, the play label and a disabled
        // play/pause button.
        refresh();
    }

    /**
     * Binds the player; null unbinds it.
     */
    public void setMediaPlayer(VideoMediaControl player) {
        this.player = player;
        refresh();
    }

    /**
     * Lays the bar over the bottom of anchor, inside the anchor's RelativeLayout parent, moving it
     * there from wherever it was.
     */
    public void setAnchorView(View anchor) {
        if (null != getParent()) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // The zero width gives way to the left and right alignment with the anchor.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These rules point at anchor's id, and only siblings in a RelativeLayout resolve them.
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, anchor.getId());
        lp.addRule(RelativeLayout.ALIGN_LEFT, anchor.getId());
        lp.addRule(RelativeLayout.ALIGN_RIGHT, anchor.getId());
        ((ViewGroup) anchor.getParent()).addView(this, lp);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Play/pause is left out here; refresh enables it from isEnabled and canPause.
        seekBar.setEnabled(enabled);
        fullscreenButton.setEnabled(enabled);
        clickThroughButton.setEnabled(enabled);
        refresh();
    }

    /**
     * Makes the bar visible and refreshes it once a second from then on.
     */
    public void show() {
        setVisibility(VISIBLE);
        // Dropping a pending run first keeps repeated show calls from starting a second
        // once-a-second chain.
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    /**
     * Reads the player's state into the controls.
     */
    void refresh() {
        boolean bound = null != player;
        int duration = bound ? player.getDuration() : 0;
        // Long math, because 1000 × a position past about 2,147,483 ms overflows an int. For
        // example, 5,000 ms of 20,000 gives 250. A duration of 0 or less shows 0 instead of
        // dividing.
        seekBar.setProgress(duration > 0 ? (int) ((long) SEEK_MAX * player.getCurrentPosition() / duration) : 0);
        // Percent to steps: 60% buffered gives 600.
        seekBar.setSecondaryProgress(bound ? player.getBufferPercentage() * SEEK_MAX / 100 : 0);
        playPauseButton.setText(bound && player.isPlaying() ? R.string.pause : R.string.play);
        // A player that cannot pause also gets no usable play button, even when paused.
        playPauseButton.setEnabled(isEnabled() && bound && player.canPause());
        boolean fullscreen = bound && player.isFullScreen();
        // Stays visible while fullscreen, so the user can leave fullscreen even once toggling is
        // no longer allowed.
        fullscreenButton.setVisibility(fullscreen || (bound && player.canToggleFullscreen()) ? VISIBLE : GONE);
        fullscreenButton.setText(fullscreen ? R.string.exit_fullscreen : R.string.fullscreen);
    }

    @Override
    public void onClick(View view) {
        if (null == player) {
            return;
        }
        if (view == playPauseButton) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        } else if (view == fullscreenButton) {
            if (player.isFullScreen()) {
                player.exitFullScreen();
            } else {
                player.enterFullScreen();
            }
        } else if (view == clickThroughButton) {
            player.openClickThrough();
        }
        // Relabels the buttons at once instead of waiting up to a second for the task.
        refresh();
    }

    /**
     * A user's move seeks only in a direction the player allows; any other move is undone.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // refresh's own setProgress arrives with fromUser false, so it never turns into a seek.
        if (!fromUser || null == player) {
            return;
        }
        int position = player.getCurrentPosition();
        // Steps to ms: step 500 of a 20,000 ms video targets 10,000 ms.
        int target = (int) ((long) player.getDuration() * progress / SEEK_MAX);
        // An equal target or a forbidden direction skips the seek, and the refresh below snaps the
        // bar back to the real position.
        if ((target < position && player.canSeekBackward()) || (target > position && player.canSeekForward())) {
            player.seekTo(target);
        }
        refresh();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
