/*
 * Turns the back key into WebViewDialog.cancel for the WebView it listens on.
 */
package com.ixrario.sdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * A back key press-down leaves the WebViewDialog; other keys pass on.
 */
final class WebViewBackKeyListener implements View.OnKeyListener {
    final WebViewDialog dialog;
    WebViewBackKeyListener(WebViewDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the press-down acts, so the following key-up does not cancel again; returning true
        // consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dialog.cancel();
            return true;
        }
        return false;
    }
}
