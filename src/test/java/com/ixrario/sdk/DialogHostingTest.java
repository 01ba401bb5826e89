/*
 * Robolectric tests of how PopupActivity hosts the video popup over its life: playing direct media
 * to its end, closing by button or back key, surviving recreation with the same MediaPlayer, and
 * failing in onCreate. Outcomes are read from the events the listener records, from the registry
 * and from whether the activity is finishing.
 */
package com.ixrario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DialogHostingTest extends PopupTestBase {

    /**
     * A bare back key-down, dispatched straight to the popup's container.
     */
    static final KeyEvent BACK_DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void directMediaPlaysToItsEndThenReportsAndCloses() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog dialog = newDialog(url("/ad.mp4"), true, true, true);
        ActivityController<PopupActivity> popup = play(dialog);
        // A URL that answers video/mp4 is played as it is, with no feed to resolve.
        assertEquals(url("/ad.mp4"), dialog.playbackUrl);
        assertTrue(dialog.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, dialog.mediaController.getVisibility());
        View spinner = dialog.container.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        dialog.onVideoSizeChanged(dialog.mediaPlayer, 640, 360);
        // The spinner stays until the video reports its size.
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Idling past DURATION lets playback reach its end and the completion handling run.
        idleFor(DURATION + 600);
        assertEquals(Collections.singletonList("completed 100%"), events);
        // Completion unregisters the dialog and finishes the popup.
        assertNull(InstanceRegistry.find(System.identityHashCode(dialog)));
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void closeButtonDismissesWithTheProgressAndClosesThePopup() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog dialog = newDialog(url("/ad.mp4"), true, true, true);
        ActivityController<PopupActivity> popup = play(dialog);
        idleFor(5000);
        dialog.container.findViewById(R.id.close_button).performClick();
        idleFor(0);
        // (5,000 + 1,000) / 10,000
        assertEquals(Collections.singletonList("dismissed 60%"), events);
        assertTrue(popup.get().isFinishing());
        // Closing drops the dialog's player.
        assertNull(dialog.mediaPlayer);
        // The user's close stops completion: nothing more is reported.
        idleFor(DURATION);
        assertEquals(1, events.size());
    }

    @Test
    public void backKeyClosesOnlyWhenTheCloseButtonIsShown() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog closable = newDialog(url("/ad.mp4"), true, true, true);
        ActivityController<PopupActivity> popup = play(closable);
        // With a close button shown, the container consumes the back key; at the start, (0 +
        // 1,000) / 10,000 gives 10%.
        assertTrue(closable.container.dispatchKeyEvent(BACK_DOWN));
        idleFor(0);
        assertEquals(Collections.singletonList("dismissed 10%"), events);
        assertTrue(popup.get().isFinishing());

        PopupVideoViewDialog fixed = newDialog(url("/ad.mp4"), true, true, false);
        ActivityController<PopupActivity> fixedPopup = play(fixed);
        assertNull(fixed.container.findViewById(R.id.close_button));
        // Without a close button, back is not consumed and nothing is reported.
        assertFalse(fixed.container.dispatchKeyEvent(BACK_DOWN));
        idleFor(0);
        assertEquals(1, events.size());
        // The activity's own back leaves the popup, which then stops tracking and completion.
        fixedPopup.get().onBackPressed();
        // Destroy detaches the content view while the activity is finishing, so the popup counts
        // as left by the user.
        fixedPopup.pause().stop().destroy();
        assertTrue(fixed.closed);
    }

    @Test
    public void recreatedPopupTakesThePlayerOverAndPlaysOn() {
        serve("/ad.mp4", "video/mp4", "");
        PopupVideoViewDialog first = newDialog(url("/ad.mp4"), true, true, true);
        ActivityController<PopupActivity> popup = play(first);
        idleFor(3000);
        MediaPlayer player = first.mediaPlayer;
        // Losing the surface pauses the player.
        destroySurface(first.videoView);
        assertFalse(player.isPlaying());

        // Recreation saves the first dialog's registry tag, and the new activity builds a second
        // instance of the same class from it.
        popup.recreate();
        PopupVideoViewDialog second = (PopupVideoViewDialog) popup.get().dialog;
        assertNotSame(first, second);
        // The second instance takes over the first one's MediaPlayer instead of creating one.
        assertSame(player, second.mediaPlayer);
        // The first activity was not finishing when its view detached, so the first dialog is not
        // closed.
        assertFalse(first.closed);
        createSurface(second.videoView);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, second.mediaController.getVisibility());

        idleFor(DURATION);
        assertEquals(Collections.singletonList("completed 100%"), events);
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void failureInOnCreateReportsTheErrorAndFinishes() {
        // The null first argument makes the dialog's onCreate throw; the error goes to the
        // listener, the content view stays null and PopupActivity finishes.
        PopupVideoViewDialog dialog = PopupVideoViewDialog.newInstance(null, "ad-1", "video", url("/ad.mp4"),
                true, true, true, true, true, listener);
        ActivityController<PopupActivity> popup = show(dialog);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error java.lang.NullPointerException"));
        assertTrue(popup.get().isFinishing());
    }
}
