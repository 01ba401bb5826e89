/*
 * Posted from onPrepared so that the media controller is enabled and shown after the player has
 * been wired to the dialog.
 */
package com.ixrario.sdk;

final class ControllerShowTask implements Runnable {
    final PopupVideoViewDialog dialog;

    ControllerShowTask(PopupVideoViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.mediaController.setEnabled(true);
        dialog.mediaController.show();
    }
}
