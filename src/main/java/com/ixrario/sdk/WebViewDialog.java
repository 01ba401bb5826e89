package com.ixrario.sdk;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Popup showing a web page, such as an ad's click-through, in a WebView. The listener hears when
 * the page has loaded, when loading fails and when the user leaves with the back key.
 */
public class WebViewDialog extends PopupDialogBase {
        String url;
        WebViewListener listener;

        public interface WebViewListener extends PopupDialogListener {
                void onFinish(String value);
                void onCancel(String value);
        }

        public static WebViewDialog newInstance(String url, WebViewListener listener) {
                WebViewDialog dialog = new WebViewDialog();
                dialog.initialize(url, listener);
                return dialog;
        }

        private void initialize(String url, WebViewListener listener) {
                this.url = url;
                this.listener = listener;
                // Both fields hold the same object: listener for page events, dialogListener for
                // the base's error path.
                dialogListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                try {
                        super.onCreate(savedInstanceState);
                        if (null != savedInstanceState) {
                                // On recreation, "tag" holds the registry key of the previous
                                // instance, whose page and listener are carried over.
                                int key = Integer.valueOf(savedInstanceState.getString("tag"));
                                WebViewDialog src = (WebViewDialog) InstanceRegistry.find(key);
                                initialize(src.url, src.listener);
                                // Keeps the new instance reachable under its own key.
                                InstanceRegistry.register(this);
                        }
                        WebView webView = new WebView(context);
                        webView.setWebViewClient(new PageLoadClient(this));
                        webView.setOnKeyListener(new WebViewBackKeyListener(this));
                        webView.loadUrl(url);
                        contentView = webView;
                } catch (Exception e) {
                        if (null != listener) {
                                listener.onError(e);
                        }
                }
        }

        /**
         * The user left the page: the listener hears onCancel once, and the popup closes.
         */
        void cancel() {
                // finished lets cancel act only once, even when several back presses arrive before
                // the activity goes.
                if (!finished) {
                        finished = true;
                        if (null != listener) {
                                listener.onCancel(url);
                        }
                        // Drops this popup from the registry before its host finishes.
                        InstanceRegistry.unregister(this);
                        close();
                }
        }
}
