/*
 * Closes the popup video when the back key is pressed. It first fires the feed's "close" tracking
 * pixels, then reports the close as a user dismissal carrying the progress reached.
 */
package com.ixrario.sdk;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {
        final PopupVideoViewDialog dialog;
        BackKeyListener(PopupVideoViewDialog dialog) {
                this.dialog = dialog;
        }
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only a back-key press consumes the event. Other keys, and every action that is
                // not a press (including the back key's release), return false and fall through to
                // default handling.
                boolean result = true;
                Log.d("PopupVideoViewDialog", "container.onKey(" + keyCode + ")");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                        dialog.fireTrackingEvent("close");
                                        // closing is true here, so DismissResultNotifier calls
                                        // onDismissed rather than onCompleted.
                                        dialog.finish(true, false);
                                        break;
                                default:
                                        result = false;
                        }
                } else {
                        result = false;
                }
                return result;
        }
}
