package com.ixrario.sdk;

import android.view.View;

/**
 * Hands the content view's attach and detach on to its popup.
 */
final class ContentAttachListener implements View.OnAttachStateChangeListener {
        final PopupDialogBase dialog;
        ContentAttachListener(PopupDialogBase dialog) {
                this.dialog = dialog;
        }
        @Override
        public void onViewAttachedToWindow(View view) {
                // Arrives once PopupActivity's setContentView has put the view into a window.
                dialog.onViewAttached(view);
        }
        @Override
        public void onViewDetachedFromWindow(View view) {
                dialog.onViewDetached(view);
        }
}
