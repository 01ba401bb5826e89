/*
 * Listens to the click-through web view and only logs its error, finish and cancel outcomes.
 * Playback is left as openClickThrough set it.
 */
package com.ixrario.sdk;

import android.util.Log;

final class WebViewCallback implements WebViewDialog.WebViewListener {
    final PopupVideoViewDialog dialog;
    WebViewCallback(PopupVideoViewDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onError(Exception e) {
        Log.d("PopupVideoViewDialog", "WebViewDialog.onError(" + e.getMessage() + ")");
    }
    @Override
    public void onFinish(String value) {
        Log.d("PopupVideoViewDialog", "WebViewDialog.onFinish(" + value + ")");
    }
    @Override
    public void onCancel(String value) {
        Log.d("PopupVideoViewDialog", "WebViewDialog.onCancel(" + value + ")");
    }
}
