/*
 * Forwards the WebView's load events to the dialog's WebViewListener, and does nothing while that
 * listener is null.
 */
package com.ixrario.sdk;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports the WebViewDialog's page: onFinish once it has loaded, onError when it fails.
 */
final class PageLoadClient extends WebViewClient {
    final WebViewDialog dialog;
    PageLoadClient(WebViewDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        if (null != dialog.listener) {
            dialog.listener.onFinish(url);
        }
    }
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of images, scripts and other subresources are ignored; only a failure of the
        // page itself reports onError.
        if (null != dialog.listener && request.isForMainFrame()) {
            dialog.listener.onError(new Exception(error.getDescription() + " loading " + request.getUrl()));
        }
    }
}
