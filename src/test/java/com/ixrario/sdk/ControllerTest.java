/*
 * Robolectric tests of the video popup's control bar: play/pause, seek-bar progress and buffering,
 * the rules for seek direction, the fullscreen switch, and the click-through path from its
 * tracking pixel through the landing-page WebViewDialog to the back-key cancel. Each test serves
 * media or a feed, builds a dialog and starts playback. It then idles the main looper so that the
 * once-a-second refresh and any posted callbacks run.
 */
package com.ixrario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class ControllerTest extends PopupTestBase {

    /** Moves the seek bar one step (a twentieth of the video) as a user does with the keys. */
    static void drag(VideoMediaController controller, int keyCode) {
        // The key must be consumed; AbsSeekBar then moves progress by its key increment and
        // reports the move as a user change, so onProgressChanged seeks.
        assertTrue(controller.seekBar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Runs anything the key posted before the caller reads the player's position.
        idleFor(0);
    }

    @Test
    public void controlsPauseResumeSeekAndShowProgress() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog dialog = newDialog(url("/ad.mp4"), true, true, true);
        play(dialog);
        VideoMediaController controller = dialog.mediaController;
        controller.playPauseButton.performClick();
        assertFalse(dialog.mediaPlayer.isPlaying());
        controller.playPauseButton.performClick();
        assertTrue(dialog.mediaPlayer.isPlaying());

        dialog.onBufferingUpdate(dialog.mediaPlayer, 60);
        idleFor(4000);
        // 60% buffered scales to 60 * 1000 / 100 = 600 of SEEK_MAX.
        assertEquals(600, controller.seekBar.getSecondaryProgress());
        int position = dialog.mediaPlayer.getCurrentPosition();
        // refreshed once a second
        assertEquals(position / 10, controller.seekBar.getProgress(), 100);
        drag(controller, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(dialog.mediaPlayer.getCurrentPosition() < position);
        position = dialog.mediaPlayer.getCurrentPosition();
        drag(controller, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(dialog.mediaPlayer.getCurrentPosition() > position);
    }

    @Test
    public void adThatForbidsPausingAndSeekingBackKeepsItsPlace() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog dialog = newDialog(url("/ad.mp4"), false, false, true);
        play(dialog);
        VideoMediaController controller = dialog.mediaController;
        assertFalse(controller.playPauseButton.isEnabled());
        idleFor(4000);
        int position = dialog.mediaPlayer.getCurrentPosition();
        drag(controller, KeyEvent.KEYCODE_DPAD_LEFT);
        // Seeking backward is forbidden, so the left key changes nothing and playback has only
        // moved on.
        assertTrue(dialog.mediaPlayer.getCurrentPosition() >= position);
        // onProgressChanged refreshes right after declining the seek, which snaps the bar back to
        // the exact current position.
        assertEquals(dialog.mediaPlayer.getCurrentPosition() / 10, controller.seekBar.getProgress());
    }

    @Test
    public void fullscreenTakesTheDisplayAndGivesItBack() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog dialog = newDialog(url("/ad.mp4"), true, true, true);
        play(dialog);
        VideoMediaController controller = dialog.mediaController;
        assertEquals(View.VISIBLE, controller.fullscreenButton.getVisibility());
        // Going fullscreen moves the control bar next to the fullscreen view and hands playback to
        // that view's surface once it is created.
        controller.fullscreenButton.performClick();
        assertEquals(View.VISIBLE, dialog.fullVideoView.getVisibility());
        createSurface(dialog.fullVideoView);
        assertSame(dialog.fullVideoHolder, dialog.currentHolder);
        assertSame(dialog.fullVideoView.getParent(), controller.getParent());

        // Switching back returns both the bar and the surface to the inline view without stopping
        // playback.
        controller.fullscreenButton.performClick();
        assertFalse(dialog.fullscreen);
        assertEquals(View.INVISIBLE, dialog.fullVideoView.getVisibility());
        createSurface(dialog.videoView);
        assertSame(dialog.videoHolder, dialog.currentHolder);
        assertSame(dialog.videoView.getParent(), controller.getParent());
        assertTrue(dialog.mediaPlayer.isPlaying());
    }

    @Test
    public void clickThroughSendsItsPixelAndOpensTheLandingPage() {
        serve("/feed", "application/json", "{\"ad\":{\"inLine\":{\"creatives\":[{\"linear\":{"
                + "\"mediaFiles\":[{\"url\":\"" + url("/media.mp4") + "\"}],"
                + "\"videoClick\":{\"clickThrough\":\"" + url("/landing?cb=[CACHEBUSTING]") + "\","
                + "\"clickTracking\":[\"" + url("/click?cb=[CACHEBUSTING]") + "\"]}}}]}}}");
        PopupVideoViewDialog dialog = newDialog(url("/feed"), true, true, true);
        play(dialog);
        dialog.mediaController.clickThroughButton.performClick();
        // Opening the click-through pauses the video.
        assertFalse(dialog.mediaPlayer.isPlaying());
        // The pixel is fetched on a background thread, so the test polls; [CACHEBUSTING] becomes
        // 10000000 plus a value below 90000000, which always has eight digits.
        waitUntil(() -> requests().stream().anyMatch(r -> r.matches("GET /click\\?cb=\\d{8}")));

        // The next started intent carries the WebViewDialog's registry tag, which
        // PopupActivity.onCreate looks up.
        ActivityController<PopupActivity> page = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        WebView webView = (WebView) page.get().dialog.contentView;
        String landing = shadowOf(webView).getLastLoadedUrl();
        assertTrue(landing, landing.matches(java.util.regex.Pattern.quote(url("/landing")) + "\\?cb=\\d{8}"));
        // The test calls onPageFinished on the registered client directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landing);
        assertTrue(logged("WebViewDialog.onFinish(" + landing + ")"));

        // Robolectric's WebView drops key events; a device hands the back key to the view's listener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // The listener consumes the key-down and cancels the dialog, which reports onCancel and
        // finishes the page's activity.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(logged("WebViewDialog.onCancel(" + landing + ")"));
        assertTrue(page.get().isFinishing());
        // The web page's callbacks add nothing to events.
        assertEquals(Collections.emptyList(), events);
    }

    static boolean logged(String message) {
        // Matches whole messages logged under the PopupVideoViewDialog tag.
        return ShadowLog.getLogsForTag("PopupVideoViewDialog").stream().anyMatch(item -> item.msg.equals(message));
    }
}
