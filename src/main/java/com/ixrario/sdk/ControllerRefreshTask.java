package com.ixrario.sdk;

/**
 * Refreshes the controller once a second while it is shown.
 */
final class ControllerRefreshTask implements Runnable {
    final VideoMediaController controller;
    ControllerRefreshTask(VideoMediaController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        // Once the bar is hidden the task stops rescheduling itself; show posts it again.
        if (controller.getVisibility() == VideoMediaController.VISIBLE) {
            controller.refresh();
            controller.postDelayed(this, 1000);
        }
    }
}
