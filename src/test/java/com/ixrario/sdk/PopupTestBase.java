package com.ixrario.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the host's part: an app activity with its AdSession, the ad server on 127.0.0.1, the
 * device's surfaces and media.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PopupTestBase {
    /**
     * Length in milliseconds that the media info provider gives every source; tests idle past it
     * to finish playback.
     */
    static final int DURATION = 10000;

    final MockWebServer server = new MockWebServer();
    /** path -> {Content-Type, body}; anything else answers 404. */
    final Map<String, String[]> routes = new HashMap<>();
    /** "METHOD path" of every request the server received. */
    final List<String> requests = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /**
     * Only appends to events, so tests can assert the exact order and number of callbacks.
     */
    final PopupVideoViewDialog.PopupVideoViewListener listener = new PopupVideoViewDialog.PopupVideoViewListener() {
        @Override public void onCompleted(String progress) { events.add("completed " + progress); }
        @Override public void onDismissed(String progress) { events.add("dismissed " + progress); }
        @Override public void onError(Exception e) { events.add("error " + e); }
    };
    Activity host;
    AdSession session;

    @Before
    public void startHost() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher runs on a server thread while tests read on the main thread, so
                // both sides lock the same list.
                synchronized (requests) {
                    requests.add(request.getMethod() + " " + request.getPath());
                }
                // Looked up by the full path, query included, so a tracking pixel such as
                // "/track/start?cb=12345678" gets 404 but is still logged above.
                String[] route = routes.get(request.getPath());
                if (route == null) {
                    return new MockResponse().setResponseCode(404);
                }
                MockResponse response = new MockResponse().setHeader("Content-Type", route[0]);
                // HEAD gets the Content-Type header without a body.
                return "HEAD".equals(request.getMethod()) ? response : response.setBody(route[1]);
            }
        });
        // Port 0 lets the system pick a free port; url() then reports it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Duration DURATION and no preparation delay for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // setup() takes the activity through create, start and resume.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        session = new AdSession(host);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    void serve(String path, String contentType, String body) {
        // A second call for the same path replaces the earlier route.
        routes.put(path, new String[] {contentType, body});
    }

    List<String> requests() {
        synchronized (requests) {
            // Returns a copy so callers can iterate without holding the lock while the server
            // keeps adding.
            return new ArrayList<>(requests);
        }
    }

    /** Shows the dialog as an app does, and starts the PopupActivity that show() asked for. */
    ActivityController<PopupActivity> show(PopupDialogBase dialog) {
        session.show(dialog);
        // Builds the PopupActivity from the intent session.show started on the host and takes it
        // through setup.
        return Robolectric.buildActivity(PopupActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    PopupVideoViewDialog newDialog(String sourceUrl, boolean pausable, boolean seekBackable, boolean showClose) {
        return PopupVideoViewDialog.newInstance(session, "ad-1", "video", sourceUrl, pausable, seekBackable, true, true, showClose, listener);
    }

    /** Shows the dialog and creates its video surface, as the device does, until it plays. */
    ActivityController<PopupActivity> play(PopupVideoViewDialog dialog) {
        ActivityController<PopupActivity> popup = show(dialog);
        createSurface(dialog.videoView);
        // Waits for the dialog to mark itself prepared, then runs the tasks that became due.
        waitUntil(() -> dialog.prepared);
        idleFor(0);
        return popup;
    }

    static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy so a callback that registers or removes callbacks doesn't disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    static void destroySurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    static void idleFor(int millis) {
        // Advances the looper's clock by millis, running every task due in that span; 0 runs only
        // tasks due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until condition holds: results of background fetches are posted there. */
    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 5 seconds of real time, since background fetches run on real threads.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            try {
                // Sleeps briefly so background threads can post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails with "timed out" if the condition still doesn't hold after the deadline.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
