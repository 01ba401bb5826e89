/*
 * Polls playback once a second on the handler it was posted to, and fires the 25, 50 and 75
 * percent tracking events, each guarded by the dialog's firedEvents. Polling ends once the player
 * is gone or unprepared, or once the dialog is finished or closed.
 */
package com.ixrario.sdk;

import android.os.Handler;

final class QuartileTracker implements Runnable {
    final PopupVideoViewDialog dialog;
    final Handler handler;
    QuartileTracker(PopupVideoViewDialog dialog, Handler handler) {
        this.dialog = dialog;
        this.handler = handler;
    }
    @Override
    public void run() {
        if (dialog.mediaPlayer != null && dialog.prepared && !dialog.finished && !dialog.closed) {
            try {
                double duration = dialog.mediaPlayer.getDuration();
                int currentPosition = dialog.mediaPlayer.getCurrentPosition();
                // Example: 7,600 of 15,000 ms gives 50.7, rounded to 51, which fires firstQuartile
                // and midpoint. A jump past 75 fires midpoint, then thirdQuartile.
                int pos = (int)Math.round((currentPosition /duration) * 100.0);
                if (pos >= 25 && dialog.firedEvents.add("firstQuartile")) {
                    dialog.fireTrackingEvent("firstQuartile");
                }
                if (pos >= 50 && dialog.firedEvents.add("midpoint")) {
                    dialog.fireTrackingEvent("midpoint");
                }
                if (pos >= 75 && dialog.firedEvents.add("thirdQuartile")) {
                    dialog.fireTrackingEvent("thirdQuartile");
                }
                // The repost is inside the try, so an exception while reading the player ends the
                // polling.
                handler.postDelayed(this, 1000);
            } catch (Exception e) {}
        }
    }
}
