package com.ixrario.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A popup shown by PopupActivity. The activity sets context to itself, calls onCreate, shows
 * contentView and hands on the content view's attach and detach and its saved state.
 */
public abstract class PopupDialogBase {
        /** The hosting PopupActivity. */
        Context context;
        /** Set by onCreate; the activity finishes when it stays null. */
        View contentView;
        /**
         * The base error listener. Subclasses set it alongside their own typed listener.
         */
        PopupDialogListener dialogListener;
        boolean finished = false;
        /** Set when the user left the hosting activity. */
        boolean closed = false;

        public void onCreate(Bundle savedInstanceState) {
        }

        /**
         * "tag" is this instance's registry key, from which the next instance copies its state.
         */
        public void onSaveInstanceState(Bundle bundle) {
                // Registering again yields the same key, so repeated saves name the same instance.
                bundle.putString("tag", String.valueOf(InstanceRegistry.register(this)));
        }

        public void onViewAttached(View view) {
        }

        public void onViewDetached(View view) {
        }

        /**
         * Closes the popup by finishing its hosting activity.
         */
        void close() {
                // Nothing happens until the host has set context to itself.
                if (context instanceof Activity) {
                        ((Activity) context).finish();
                }
        }
}
