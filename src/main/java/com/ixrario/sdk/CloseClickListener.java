/*
 * Handles a close-button tap the same way as the back key: it fires "close" tracking, then
 * finishes as an error-free user dismissal.
 */
package com.ixrario.sdk;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final PopupVideoViewDialog dialog;
    CloseClickListener(PopupVideoViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.fireTrackingEvent("close");
        dialog.finish(true, false);
    }
}
