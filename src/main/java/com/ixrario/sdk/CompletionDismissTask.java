/*
 * Runs shortly after playback completes and finishes the dialog as a normal, error-free
 * completion; a dialog that has already finished ignores the call.
 */
package com.ixrario.sdk;

final class CompletionDismissTask implements Runnable {
        final PopupVideoViewDialog dialog;
        CompletionDismissTask(PopupVideoViewDialog dialog) {
                this.dialog = dialog;
        }
        @Override
        public void run() {
                dialog.finish(false, false);
        }
}
