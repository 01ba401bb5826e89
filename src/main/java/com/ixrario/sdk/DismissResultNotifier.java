package com.ixrario.sdk;

/**
 * Reports "error" when failed, otherwise progress such as "100%". It calls onDismissed for a user
 * close or failed header fetch, and onCompleted otherwise. The instance is unregistered and the
 * popup closed even without a listener.
 */
final class DismissResultNotifier implements Runnable {
        final PopupVideoViewDialog dialog;
        final boolean dismissed;
        final boolean failed;
        final int progress;
        DismissResultNotifier(PopupVideoViewDialog dialog, boolean dismissed, boolean failed, int progress) {
                this.dialog = dialog;
                this.dismissed = dismissed;
                this.failed = failed;
                this.progress = progress;
        }
        @Override
        public void run() {
                if (null != dialog.listener) {
                        if (dismissed) {
                                dialog.listener.onDismissed(failed ? "error" : progress + "%");
                        } else {
                                dialog.listener.onCompleted(failed ? "error" : progress + "%");
                        }
                }
                InstanceRegistry.unregister(dialog);
                dialog.close();
        }
}
