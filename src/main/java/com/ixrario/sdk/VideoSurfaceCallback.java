/*
 * Reacts to the small video surface, which drives the player's life. The first creation builds the
 * MediaPlayer with the dialog as its listener and starts resolving the source. Later creations
 * move the existing player's output back onto this surface. A player not yet prepared here, such
 * as one carried over from a previous instance, is rebound to this dialog and restarted. On
 * destruction the player stops drawing to the surface.
 */
package com.ixrario.sdk;

import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    final PopupVideoViewDialog dialog;
    VideoSurfaceCallback(PopupVideoViewDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("PopupVideoViewDialog", "videoHolder.surfaceChanged(" + format + " " + width + " " + height + ")");
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The holder is recorded first; onPrepared checks it to tell whether the surface still
        // exists.
        dialog.videoHolder = surfaceHolder;
        if (null == dialog.mediaPlayer) {
            // The fresh surface is filled with black before any video is drawn. A failure here is
            // only printed, and setup continues.
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas();
                synchronized (surfaceHolder) {
                    canvas.drawRGB(0,0,0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // Listeners are set before any source is prepared, so onPrepared and the size and
            // buffering reports reach the dialog.
            dialog.mediaPlayer = new MediaPlayer();
            dialog.mediaPlayer.setDisplay(dialog.videoHolder);
            dialog.mediaPlayer.setOnCompletionListener(dialog);
            dialog.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            dialog.mediaPlayer.setOnBufferingUpdateListener(dialog);
            dialog.mediaPlayer.setOnVideoSizeChangedListener(dialog);
            dialog.mediaPlayer.setOnPreparedListener(dialog);
            // With no playback URL yet, the source URL's response headers go to
            // ContentTypeCallback, which picks the direct path or the feed path. A known URL, as
            // after onPrepared released a player whose surface had gone, is prepared directly.
            if (null == dialog.playbackUrl) {
                new HttpFetcher().fetch(dialog.sourceUrl, null, new ContentTypeCallback(this), 0);
            } else {
                try {
                    if (dialog.mediaPlayer != null) {
                        dialog.mediaPlayer.setDataSource(dialog.adSession.activity, Uri.parse(dialog.playbackUrl));
                        dialog.mediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    Log.e("PopupVideoViewDialog", "Error:", e);
                    dialog.finish(false, true);
                }
            }
            dialog.currentHolder = dialog.videoHolder;
        } else if (!dialog.fullscreen) {
            dialog.mediaController.setAnchorView(dialog.videoView);
            dialog.mediaPlayer.setDisplay(dialog.videoHolder);
            dialog.currentHolder = dialog.videoHolder;
            // When prepared is still false, as for a player copied over in onCreate, the player's
            // listeners are pointed at this dialog. The controller is attached and playback
            // restarts.
            if (!dialog.prepared) {
                dialog.prepared = true;
                dialog.mediaPlayer.setOnCompletionListener(dialog);
                dialog.mediaPlayer.setOnBufferingUpdateListener(dialog);
                dialog.mediaPlayer.setOnVideoSizeChangedListener(dialog);
                dialog.mediaPlayer.setOnPreparedListener(dialog);
                dialog.mediaController.setMediaPlayer(dialog);
                dialog.mediaPlayer.start();
                // Size and duration are read from the player itself, because a copied player sent
                // its size report to the previous instance.
                dialog.videoHeight = dialog.mediaPlayer.getVideoHeight();
                dialog.videoWidth = dialog.mediaPlayer.getVideoWidth();
                dialog.videoDuration = dialog.mediaPlayer.getDuration();
                PopupVideoViewDialog.constrainAspect(dialog.videoView, dialog.videoWidth, dialog.videoHeight);
                dialog.mediaController.setEnabled(true);
                dialog.mediaController.show();
            }
        } else {
            dialog.fullVideoView.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the current surface matters here. A playing player is paused, and a paused one is
        // detached from the surface.
        if (dialog.currentHolder == dialog.videoHolder) {
            dialog.currentHolder = null;
            if (dialog.mediaPlayer != null && dialog.prepared) {
                if (dialog.mediaPlayer.isPlaying()) {
                    dialog.mediaPlayer.pause();
                } else {
                    dialog.mediaPlayer.setDisplay(null);
                }
            }
        }
        dialog.videoHolder = null;
    }
}
