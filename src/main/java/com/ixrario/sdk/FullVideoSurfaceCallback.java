/*
 * Keeps the dialog's full-screen surface in step with the player. When this surface appears while
 * fullscreen mode is on, it fits the view to the video size, anchors the controller to it and
 * moves the player's output onto it. When the surface goes away, the player stops drawing to it.
 */
package com.ixrario.sdk;

import android.view.SurfaceHolder;

final class FullVideoSurfaceCallback implements SurfaceHolder.Callback {
    final PopupVideoViewDialog dialog;
    FullVideoSurfaceCallback(PopupVideoViewDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        dialog.fullVideoHolder = surfaceHolder;
        // Outside fullscreen mode the holder is only recorded.
        if (dialog.fullscreen) {
            PopupVideoViewDialog.constrainAspect(dialog.fullVideoView, dialog.mediaPlayer.getVideoWidth(), dialog.mediaPlayer.getVideoHeight());
            dialog.mediaController.setAnchorView(dialog.fullVideoView);
            dialog.mediaPlayer.setDisplay(dialog.fullVideoHolder);
            dialog.currentHolder = dialog.fullVideoHolder;
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the surface the player currently draws to matters here. A playing player is paused,
        // and a paused one is detached from the surface.
        if (dialog.currentHolder == dialog.fullVideoHolder) {
            dialog.currentHolder = null;
            if (dialog.mediaPlayer != null && dialog.prepared) {
                if (dialog.mediaPlayer.isPlaying()) {
                    dialog.mediaPlayer.pause();
                } else {
                    dialog.mediaPlayer.setDisplay(null);
                }
            }
        }
        dialog.fullVideoHolder = null;
    }
}
