package com.ixrario.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Random;

/**
 * An app's handle on the SDK for one of its activities: shows popups over it and resolves ad URLs.
 */
public class AdSession {
        final Activity activity;
        private final Random random = new Random();

        public AdSession(Activity activity) {
                this.activity = activity;
        }

        /**
         * Registers the dialog and starts a PopupActivity that shows it.
         */
        public void show(PopupDialogBase dialog) {
                Intent intent = new Intent(activity, PopupActivity.class);
                // The registry key travels as a string. PopupActivity parses it back to find this
                // same instance.
                intent.putExtra("tag", String.valueOf(InstanceRegistry.register(dialog)));
                activity.startActivity(intent);
        }

        /**
         * With cacheBust, every "[CACHEBUSTING]" macro becomes one fresh random 8-digit number.
         */
        public String resolveUrl(String url, boolean cacheBust) {
                if (!cacheBust) {
                        return url;
                }
                // 10000000 + nextInt(90000000) lies in 10000000..99999999, so the number always
                // has exactly 8 digits. It is drawn once, so every macro in one URL gets the same
                // value.
                return url.replace("[CACHEBUSTING]", String.valueOf(10000000 + random.nextInt(90000000)));
        }

        public void openWebView(String adId, String adFormat, String url, WebViewDialog.WebViewListener listener) {
                show(WebViewDialog.newInstance(url, listener));
        }
}
