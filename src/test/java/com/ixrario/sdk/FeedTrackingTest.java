/*
 * Checks that a video dialog built from a JSON ad feed plays the feed's media file, requests its
 * impression and sends each playback tracking pixel once, sends the close pixel when the close
 * button is pressed, and reports an error for unreachable, missing, media-less or unplayable
 * sources. Each test registers routes on the base class's local server, creates a dialog, drives
 * it through show or play and createSurface, then pumps the main looper until listener events or
 * server requests appear.
 */
package com.ixrario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class FeedTrackingTest extends PopupTestBase {

    /**
     * The five pixels a full play must send; "close" is in the feed but left out, since only the
     * close button sends it.
     */
    static final List<String> PLAY_EVENTS = Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete");

    /** A feed with one impression, the media file and a pixel for each event, cache-busted. */
    String feed() {
        StringBuilder tracking = new StringBuilder();
        // "close" is included so the close-button test can use the same feed.
        for (String event : Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close")) {
            // The comma goes before every entry except the first.
            tracking.append(tracking.length() > 0 ? "," : "")
                    .append("{\"event\":\"").append(event).append("\",\"url\":\"").append(url("/track/" + event)).append("?cb=[CACHEBUSTING]\"}");
        }
        return "{\"ad\":{\"inLine\":{\"impression\":[\"" + url("/impression?cb=[CACHEBUSTING]") + "\"],"
                + "\"creatives\":[{\"linear\":{\"mediaFiles\":[{\"url\":\"" + url("/media.mp4") + "\"}],"
                + "\"trackingEvents\":[" + tracking + "]}}]}}}";
    }

    /** The events whose pixel arrived, each with an 8-digit number in place of the macro. */
    List<String> trackedEvents() {
        List<String> tracked = new ArrayList<>();
        for (String request : requests()) {
            if (request.startsWith("GET /track/")) {
                // Fails with the request as the message unless the macro became exactly 8 digits,
                // e.g. "GET /track/start?cb=12345678".
                assertTrue(request, request.matches("GET /track/\\w+\\?cb=\\d{8}"));
                // Keeps the text between "/track/" and '?': "GET /track/midpoint?cb=12345678"
                // gives "midpoint".
                tracked.add(request.substring("GET /track/".length(), request.indexOf('?')));
            }
        }
        return tracked;
    }

    @Test
    public void feedPlaysItsMediaAndSendsEachPixelOnce() {
        serve("/feed", "application/json; charset=utf-8", feed());
        PopupVideoViewDialog dialog = newDialog(url("/feed"), true, true, true);
        play(dialog);
        assertEquals(url("/media.mp4"), dialog.playbackUrl);
        assertTrue(requests().containsAll(Arrays.asList("HEAD /feed", "GET /feed", "GET /impression?cb=[CACHEBUSTING]")));

        // Moves the looper clock 1000 ms past DURATION (10000 ms), so playback reaches its end and
        // every quartile.
        idleFor(DURATION + 1000);
        // Pixels are sent in the background, so the test waits until at least five have arrived.
        waitUntil(() -> trackedEvents().size() >= PLAY_EVENTS.size());
        List<String> tracked = trackedEvents();
        // Both lists are sorted because arrival order is not fixed; a repeated pixel would make
        // the lists differ in length and fail the comparison.
        Collections.sort(tracked);
        List<String> expected = new ArrayList<>(PLAY_EVENTS);
        Collections.sort(expected);
        assertEquals(expected, tracked);
        // The listener must have received exactly one callback.
        assertEquals(Collections.singletonList("completed 100%"), events);
    }

    @Test
    public void closeButtonSendsTheClosePixel() {
        serve("/feed", "application/json", feed());
        PopupVideoViewDialog dialog = newDialog(url("/feed"), true, true, true);
        play(dialog);
        dialog.container.findViewById(R.id.close_button).performClick();
        // Runs the tasks already due on the main looper without moving the clock.
        idleFor(0);
        assertEquals(Collections.singletonList("dismissed 10%"), events);
        waitUntil(() -> trackedEvents().contains("close"));
    }

    @Test
    public void unreachableOrMissingSourceIsDismissedWithAnError() throws Exception {
        int port;
        // Binds a free port and closes it at once, so the dialog's URL points at a port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PopupVideoViewDialog dialog = newDialog("http://127.0.0.1:" + port + "/ad", true, true, true);
        show(dialog);
        createSurface(dialog.videoView);
        waitUntil(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("dismissed error"), events);

        // Cleared so the next assertion sees only the second dialog's callback.
        events.clear();
        PopupVideoViewDialog missing = newDialog(url("/missing"), true, true, true);
        show(missing);
        createSurface(missing.videoView);
        waitUntil(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("dismissed error"), events);
    }

    @Test
    public void feedWithoutMediaOrUnreadableMediaCompletesWithAnError() {
        // A feed whose only creative lists no media files.
        serve("/feed", "application/json", "{\"ad\":{\"inLine\":{\"creatives\":[{\"linear\":{\"mediaFiles\":[]}}]}}}");
        // Media that the player can't take, named by a feed or served directly.
        serve("/broken-feed", "application/json", "{\"ad\":{\"inLine\":{\"creatives\":[{\"linear\":{\"mediaFiles\":[{\"url\":\"" + url("/broken.mp4") + "\"}]}}]}}}");
        serve("/broken.mp4", "video/mp4", "");
        // Makes the shadow player throw this exception for that exact data source, so
        // "/broken.mp4" is served but can't be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, Uri.parse(url("/broken.mp4"))), new IOException("unreadable media"));
        for (String source : Arrays.asList(url("/feed"), url("/broken-feed"), url("/broken.mp4"))) {
            events.clear();
            PopupVideoViewDialog dialog = newDialog(source, true, true, true);
            show(dialog);
            createSurface(dialog.videoView);
            waitUntil(() -> !events.isEmpty());
            // The source is the assertion message, so a failure names the case that broke.
            assertEquals(source, Collections.singletonList("completed error"), events);
        }
    }
}
