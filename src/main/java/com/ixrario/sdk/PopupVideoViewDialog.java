/*
 * Plays a video ad in a popup, from either a direct media URL or a JSON ad feed that names the
 * media file and its tracking pixels. Surface callbacks create the MediaPlayer and start resolving
 * the source, and fetch callbacks prepare it. The player's listeners here then start playback,
 * fire tracking and wire the media controller, which drives the player through the
 * VideoMediaControl methods. finish ends the session once and posts the result; onCreate can take
 * over a registered previous instance's player.
 */
package com.ixrario.sdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrario.sdk.json.TrackingEvent;
import com.ixrario.sdk.json.VideoFeed;

import java.util.HashSet;
import java.util.List;

public final class PopupVideoViewDialog extends PopupDialogBase implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnVideoSizeChangedListener, VideoMediaController.VideoMediaControl {

        /**
         * The session supplies the activity used as player context, URL resolution, and the web
         * view opened for click-through.
         */
        AdSession adSession;
        private String adId;
        private String adFormat;
        private boolean showCloseButton;
        /**
         * Receives the final result, and also receives onError when onCreate fails.
         */
        PopupVideoViewListener listener;
        private boolean fullscreenAllowed;
        /**
         * Set and cleared only by enterFullScreen and exitFullScreen. Both surface callbacks read
         * it to decide which surface gets the player's output.
         */
        boolean fullscreen = false;

        /**
         * Created by VideoSurfaceCallback when the small surface first appears. It is set back to
         * null when finish or onPrepared releases it.
         */
        MediaPlayer mediaPlayer;
        SurfaceHolder videoHolder;
        SurfaceHolder fullVideoHolder;
        SurfaceView videoView;
        SurfaceView fullVideoView;
        private View videoContainer;
        private View fullscreenContainer;
        private View progressBar;
        /**
         * The holder the player currently draws to. Each surface callback clears it only when its
         * own surface is the current one.
         */
        SurfaceHolder currentHolder;
        View container;

        private boolean seekForwardable;
        private boolean seekBackable;
        private boolean pausable;
        private int bufferPercent = 0;
        /**
         * Becomes true when onPrepared runs with a live surface, or when VideoSurfaceCallback
         * rebinds a carried-over player. Until then the control methods leave the player alone.
         */
        boolean prepared = false;

        /**
         * The last size the player reported, and its duration at the time of that report.
         */
        int videoHeight;
        int videoWidth;
        int videoDuration;

        VideoMediaController mediaController;
        /**
         * Names of tracking events already fired, so that "complete" and the quartiles go out once
         * per preparation. It is created in onPrepared and carried over on recreation.
         */
        HashSet<String> firedEvents;
        /**
         * sourceUrl is the URL given at creation. playbackUrl is the media URL resolved from it;
         * while it is null, VideoSurfaceCallback starts with the header fetch.
         */
        String sourceUrl;
        String playbackUrl;
        /**
         * The parsed ad feed from a JSON source. It is null for a direct video, in which case
         * fireTrackingEvent sends nothing and click-through only pauses.
         */
        VideoFeed feed;

        /**
         * finish chooses between these two callbacks and computes the percentage they receive.
         */
        public interface PopupVideoViewListener extends PopupDialogListener {
                void onCompleted(String progress);
                void onDismissed(String progress);
        }

        /**
         * Builds an instance and stores its settings. When onCreate runs with saved state, the
         * same settings are copied from the registered previous instance instead.
         */
        public static PopupVideoViewDialog newInstance(AdSession session, String adId, String adFormat, String sourceUrl,
                boolean pausable, boolean seekBackable, boolean seekForwardable, boolean fullscreenAllowed, boolean showClose,
                PopupVideoViewListener listener) {
                PopupVideoViewDialog dialog = new PopupVideoViewDialog();
                dialog.initialize(session, adId, adFormat, sourceUrl, pausable, seekBackable, seekForwardable, fullscreenAllowed, showClose, listener);
                return dialog;
        }

        private void initialize(AdSession session, String adId, String adFormat, String sourceUrl,
                boolean pausable, boolean seekBackable, boolean seekForwardable,
                boolean fullscreenAllowed, boolean showClose, PopupVideoViewListener listener) {
                adSession = session;
                this.adId = adId;
                this.listener = listener;
                // The listener is stored both in this class and in the base class's dialogListener
                // field.
                dialogListener = listener;
                this.sourceUrl = sourceUrl;
                showCloseButton = showClose;
                this.adFormat = adFormat;
                this.pausable = pausable;
                this.seekBackable = seekBackable;
                this.seekForwardable = seekForwardable;
                this.fullscreenAllowed = fullscreenAllowed;
        }

        /**
         * Fires every URL in the first creative's linear tracking list whose event name matches,
         * each resolved through the session first. Nothing is deduplicated here; callers that need
         * one-shot events check firedEvents before calling.
         */
        void fireTrackingEvent(String event) {
                Log.d("PopupVideoViewDialog", "fireTrackingEvent(" + event + ")");
                if (feed != null && feed.getAd() != null && feed.getAd().getInLine() != null && feed.getAd().getInLine().getCreatives() != null &&
                        feed.getAd().getInLine().getCreatives().get(0) != null && feed.getAd().getInLine().getCreatives().get(0).getLinear() != null &&
                        feed.getAd().getInLine().getCreatives().get(0).getLinear().getTrackingEvents() != null &&
                        feed.getAd().getInLine().getCreatives().get(0).getLinear().getTrackingEvents().size() > 0) {
                        for (TrackingEvent trackingEvent : feed.getAd().getInLine().getCreatives().get(0).getLinear().getTrackingEvents()) {
                                // Several entries can share an event name, so each match sends its
                                // own request.
                                if (trackingEvent.getEvent().equals(event)) {
                                        Log.d("PopupVideoViewDialog", "found " + event + " tracking pixel at (" + trackingEvent.getUrl() + ")");
                                        String pixel = adSession.resolveUrl(trackingEvent.getUrl(), true);
                                        Log.d("PopupVideoViewDialog", "firing " + event + " tracking pixel at (" + pixel + ")");
                                        new HttpFetcher().fetch(pixel);
                                }
                        }
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                try {
                        super.onCreate(savedInstanceState);
                        if (null != savedInstanceState) {
                                // On recreation, "tag" holds the registry key of the previous
                                // instance. Its settings, feed, URL, buffer level, fired events
                                // and live player are carried over. prepared is not copied and
                                // stays false, which VideoSurfaceCallback uses to rebind that
                                // player to this instance.
                                int key = Integer.valueOf(savedInstanceState.getString("tag"));
                                PopupVideoViewDialog src = (PopupVideoViewDialog) InstanceRegistry.find(key);
                                initialize(src.adSession, src.adId, src.adFormat, src.sourceUrl, src.pausable, src.seekBackable, src.seekForwardable, src.fullscreenAllowed, src.showCloseButton, src.listener);
                                this.feed = src.feed;
                                this.playbackUrl = src.playbackUrl;
                                this.mediaPlayer = src.mediaPlayer;
                                this.bufferPercent = src.bufferPercent;
                                this.firedEvents = src.firedEvents;
                                InstanceRegistry.register(this);
                        }
                        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.DialogStyle);
                        LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
                        // The window format is set on the session's activity before the layout
                        // holding the surfaces is inflated.
                        adSession.activity.getWindow().setFormat(PixelFormat.UNKNOWN);
                        container = inflater.inflate(R.layout.apj_popup_videoview, null);
                        // The container must be able to take focus for BackKeyListener to receive
                        // key events.
                        container.setFocusable(true);
                        container.setFocusableInTouchMode(true);
                        // The controller is built on the session's activity, not on the themed
                        // context used for inflation.
                        mediaController = new VideoMediaController(adSession.activity);
                        progressBar = container.findViewById(R.id.progress_bar);
                        progressBar.setVisibility(View.VISIBLE);
                        videoContainer = container.findViewById(R.id.video_view_container);
                        fullscreenContainer = container.findViewById(R.id.video_view_container_fullscreen);
                        videoView = container.findViewById(R.id.video_view);
                        // The small surface's callback creates and loads the player. The
                        // full-screen callback only takes over output in fullscreen mode.
                        videoView.getHolder().addCallback(new VideoSurfaceCallback(this));
                        fullVideoView = container.findViewById(R.id.full_video_view);
                        fullVideoView.getHolder().addCallback(new FullVideoSurfaceCallback(this));
                        ImageView closeButton = container.findViewById(R.id.close_button);
                        // Without a close button, the button view is removed and no key listener
                        // is set, so the back key is not handled by this dialog.
                        if (showCloseButton) {
                                closeButton.setOnClickListener(new CloseClickListener(this));
                                container.setOnKeyListener(new BackKeyListener(this));
                        } else {
                                ViewGroup vg = (ViewGroup) closeButton.getParent();
                                vg.removeView(closeButton);
                        }
                        // contentView is set only when the whole setup succeeds. Any exception
                        // goes to the listener's onError instead.
                        contentView = container;
                } catch (Exception e) {
                        if (null != listener) {
                                listener.onError(e);
                        }
                }
        }

        /**
         * Ends the session once: the finished flag and a non-null container gate it, so later
         * calls from other close paths do nothing. closing selects onDismissed over onCompleted,
         * and error replaces the percentage with "error".
         */
        void finish(boolean closing, boolean error) {
                Log.d("PopupVideoViewDialog", "finish(" + closing + ")");
                if (!finished && null != container) {
                        finished = true;
                        // Progress stays 0 when there is no prepared player, for example when
                        // loading fails before playback.
                        int progress = 0;
                        if (mediaPlayer != null && prepared) {
                                // One second is added to the position before dividing, and the
                                // result is capped at 100. For example, 14,200 of 15,000 ms gives
                                // 101.3, which rounds to 101 and is capped to 100; 7,000 of 15,000
                                // ms gives 53.
                                progress = (int) Math.min(Math.round(100.0 * ((double) (mediaPlayer.getCurrentPosition() + 1000) / mediaPlayer.getDuration())), 100);
                                // The player is released before the listener hears anything.
                                // Nulling it makes pending callbacks and fetch results skip it.
                                mediaPlayer.release();
                                mediaPlayer = null;
                        }
                        // The result is delivered later, on the container's thread, rather than
                        // inside the current call.
                        container.post(new DismissResultNotifier(this, closing, error, progress));
                }
        }

        @Override
        public void onViewAttached(View view) {
                super.onViewAttached(view);
                // On both attach and detach, the controller's link to a prepared player is
                // cleared.
                if (mediaPlayer != null && prepared && mediaController != null) {
                        mediaController.setMediaPlayer(null);
                }
        }

        @Override
        public void onViewDetached(View view) {
                super.onViewDetached(view);
                if (mediaPlayer != null && prepared && mediaController != null) {
                        mediaController.setMediaPlayer(null);
                }
                // The host is told about the detach only when it is a PopupActivity.
                if (context != null && context instanceof PopupActivity) {
                        ((PopupActivity)context).onDialogDetached(this);
                }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
                super.onSaveInstanceState(bundle);
                // The position is saved only while a prepared player exists.
                if (mediaPlayer != null && prepared) {
                        bundle.putInt("position", mediaPlayer.getCurrentPosition());
                }
        }

        @Override
        public void start() {
                // Each VideoMediaControl method below touches the player only while it exists and
                // is prepared. Otherwise queries return 0 or false, so the controller can call
                // them at any time.
                if (mediaPlayer != null && prepared) {
                        mediaPlayer.start();
                }
        }

        @Override
        public void pause() {
                if (mediaPlayer != null && prepared) {
                        mediaPlayer.pause();
                }
        }

        @Override
        public int getDuration() {
                if (mediaPlayer != null && prepared) return mediaPlayer.getDuration();
                else return 0;
        }

        @Override
        public int getCurrentPosition() {
                if (mediaPlayer != null && prepared) return mediaPlayer.getCurrentPosition();
                else return 0;
        }

        @Override
        public void seekTo(int position) {
                Log.d("PopupVideoViewDialog", "VideoMediaControl.seekTo(" + position + ")");
                if (mediaPlayer != null && prepared) {
                        mediaPlayer.seekTo(position);
                }
        }

        @Override
        public boolean isPlaying() {
                if (mediaPlayer != null && prepared) return mediaPlayer.isPlaying();
                else return false;
        }

        @Override
        public int getBufferPercentage() {
                // The last value from onBufferingUpdate; it carries over on recreation.
                return bufferPercent;
        }

        @Override
        public boolean canPause() {
                return pausable;
        }

        @Override
        public boolean canSeekForward() {
                return seekForwardable;
        }

        @Override
        public boolean canSeekBackward() {
                return seekBackable;
        }

        @Override
        public boolean canToggleFullscreen() {
                // True only while fullscreen is allowed and not already active.
                return !fullscreen && fullscreenAllowed;
        }

        @Override
        public boolean isFullScreen() {
                return fullscreen;
        }

        @Override
        public void enterFullScreen() {
                if (mediaPlayer != null && prepared) {
                        // The flag changes before the views do, so the surface callbacks that
                        // follow the visibility change already see the new mode. Showing the
                        // full-screen view creates its surface, and FullVideoSurfaceCallback moves
                        // the player onto it.
                        fullscreen = true;
                        fullscreenContainer.setVisibility(View.VISIBLE);
                        fullVideoView.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.INVISIBLE);
                }
        }

        @Override
        public void exitFullScreen() {
                if (mediaPlayer != null && prepared) {
                        // With the flag already false, recreating the small surface makes
                        // VideoSurfaceCallback move the player back onto it.
                        fullscreen = false;
                        videoView.setVisibility(View.VISIBLE);
                        fullVideoView.setVisibility(View.INVISIBLE);
                        fullscreenContainer.setVisibility(View.INVISIBLE);
                }
        }

        @Override
        public void openClickThrough() {
                // Pauses only when pausing is allowed, fires every click-tracking pixel, then
                // opens the resolved click-through URL in a web view whose outcome is only logged.
                if (mediaPlayer != null && prepared) {
                        if (pausable) {
                                mediaPlayer.pause();
                        }
                        if (null != feed) {
                                String url = feed.getAd().getInLine().getCreatives().get(0).getLinear().getVideoClick().getClickThrough();
                                List<String> pixels = feed.getAd().getInLine().getCreatives().get(0).getLinear().getVideoClick().getClickTracking();
                                if (null != pixels) {
                                        for (String pixel : pixels) {
                                                Log.d("PopupVideoViewDialog", "found click tracking pixel at (" + pixel + ")");
                                                String pix = adSession.resolveUrl(pixel, true);
                                                Log.d("PopupVideoViewDialog", "firing click tracking pixel at (" + pix + ")");
                                                new HttpFetcher().fetch(pix);
                                        }
                                }
                                // A missing or empty click-through URL still fires the pixels but
                                // opens nothing.
                                if (null != url && url.length() > 0) {
                                        Log.d("PopupVideoViewDialog", "Clicked link to (" + url + ")");
                                        String resolved = adSession.resolveUrl(url, true);
                                        Log.d("PopupVideoViewDialog", "opening webview to (" + url + ")");
                                        adSession.openWebView(adId, adFormat, resolved, new WebViewCallback(this));
                                }
                        }
                }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                Log.d("PopupVideoViewDialog", "MediaPlayer.onBufferingUpdate(" + percent + ")");
                // Stored for the controller's getBufferPercentage.
                this.bufferPercent = percent;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
                // A completion before preparation, or after the dialog is closed, is ignored.
                if (prepared && !closed) {
                        if (firedEvents.add("complete")) {
                                fireTrackingEvent("complete");
                        }
                        // The dismissal runs 500 ms later on the container's queue through
                        // CompletionDismissTask, and reports progress capped at 100.
                        container.postDelayed(new CompletionDismissTask(this), 500);
                }
        }

        @Override
        public void onPrepared(MediaPlayer player) {
                // If the small surface was destroyed while preparing, the player is released. The
                // next surfaceCreated then finds no player and, because playbackUrl is now set,
                // prepares a new one directly without refetching.
                if (videoHolder != null) {
                        prepared = true;
                        // Playback starts as soon as preparation ends.
                        mediaPlayer.start();
                        // A fresh set is created on each preparation, so "complete" and the
                        // quartiles can fire again for a re-prepared player; "start" is sent on
                        // every preparation.
                        firedEvents = new HashSet<String>();
                        fireTrackingEvent("start");
                        mediaController.setMediaPlayer(this);
                        mediaController.setAnchorView(videoView);
                        // Both handlers post to the current thread's looper. One shows the
                        // controller; the other runs QuartileTracker, which reposts itself on the
                        // same handler.
                        Handler handler = new Handler();
                        handler.post(new ControllerShowTask(this));
                        handler = new Handler();
                        handler.postDelayed(new QuartileTracker(this, handler), 500);
                } else {
                        mediaPlayer.release();
                        mediaPlayer = null;
                }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.d("PopupVideoViewDialog", "MediaPlayer.onVideoSizeChanged(" + height + "," + width + ")");
                videoHeight = height;
                videoWidth = width;
                videoDuration = mp.getDuration();
                constrainAspect(videoView, width, height);
                // The first size report hides the loading spinner.
                progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Fits the view inside its parent at the video's aspect ratio. Width becomes the parent
         * width with height scaled to match, and if that is too tall, height becomes the parent
         * height with width scaled. Example: a 1280 by 720 video in a 1080 by 1920 parent gives
         * 1080 by 607. A 720 by 1280 video in a 1920 by 1080 parent first gives 1920 by 3413, then
         * 607 by 1080.
         */
        static void constrainAspect(View view, int width, int height) {
                Log.d("PopupVideoViewDialog", "constrainAspect(" + width + ", " + height + ")");
                int availableWidth = ((View) view.getParent()).getWidth();
                int availableHeight = ((View) view.getParent()).getHeight();
                float wr = (float) width / height;
                float hr = (float) height / width;
                // When the video width already equals the parent width, the given height is kept.
                if (width != availableWidth) {
                        height = (int) Math.floor(hr * availableWidth);
                }
                width = availableWidth;
                if (height > availableHeight) {
                        height = availableHeight;
                        width = (int) Math.floor(wr * height);
                }
                // The view's layout params must be RelativeLayout params. A parent that has not
                // been laid out has size 0, which gives the view 0 by 0.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
                lp.width = width;
                lp.height = height;
                view.setLayoutParams(lp);
                Log.d("PopupVideoViewDialog", "constrainAspect(output " + width + ", " + height + ")");
        }
}
