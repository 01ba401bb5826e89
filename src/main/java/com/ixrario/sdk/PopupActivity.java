package com.ixrario.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts one popup, named by the "tag" of its Intent. When recreated, a new instance of the same
 * class is made, and its onCreate copies the previous one named by the saved "tag".
 */
public class PopupActivity extends Activity {
        PopupDialogBase dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                try {
                        if (null == savedInstanceState) {
                                // First start: the Intent's tag names the very instance that
                                // AdSession.show registered.
                                dialog = (PopupDialogBase) InstanceRegistry.find(Integer.valueOf(getIntent().getStringExtra("tag")));
                        } else {
                                Object previous = InstanceRegistry.find(Integer.valueOf(savedInstanceState.getString("tag")));
                                // Recreation: the new instance comes from the previous one's class
                                // through its public no-arg constructor, and its onCreate copies
                                // the rest by the saved tag.
                                dialog = (PopupDialogBase) previous.getClass().getConstructor().newInstance();
                        }
                } catch (Exception e) {
                        finish();
                        return;
                }
                // Must be set before onCreate, which builds its views with it.
                dialog.context = this;
                dialog.onCreate(savedInstanceState);
                // A popup whose onCreate built no view is not shown.
                if (null == dialog.contentView) {
                        finish();
                        return;
                }
                dialog.contentView.addOnAttachStateChangeListener(new ContentAttachListener(dialog));
                setContentView(dialog.contentView);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                if (null != dialog) {
                        dialog.onSaveInstanceState(outState);
                }
        }

        /**
         * A popup left by the user is closed, so polling and completion stop; one detached for
         * recreation goes on.
         */
        void onDialogDetached(PopupDialogBase dialog) {
                // A configuration change destroys the activity without finishing it, so only a
                // real leave marks the popup closed.
                if (isFinishing()) {
                        dialog.closed = true;
                }
        }
}
