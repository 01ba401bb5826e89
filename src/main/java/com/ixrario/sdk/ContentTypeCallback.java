/*
 * Receives the response headers for the dialog's source URL and decides how to play it. A JSON
 * content type means the URL is an ad feed, which is fetched and passed to VideoFeedCallback. Any
 * other type means the URL is the video itself, and it goes straight into the player. Failures end
 * the dialog through finish with the error flag set.
 */
package com.ixrario.sdk;

import android.net.Uri;
import android.util.Log;

import com.ixrario.sdk.json.VideoFeed;

import java.util.List;
import java.util.Map;

final class ContentTypeCallback implements HttpFetcher.FetchCallback<Map<String,List<String>>> {
    final VideoSurfaceCallback surfaceCallback;
    ContentTypeCallback(VideoSurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }
    @Override
    public void onResponse(HttpFetcher.FetchResponse<Map<String,List<String>>> response) {
        // A failed header request ends the dialog as a dismissal with error, so the listener gets
        // onDismissed("error").
        if (response.success) {
            // With no Content-Type header, the URL is treated as media and played directly.
            String contentType = "application/octet-stream";
            for (Map.Entry<String, List<String>> entry : response.data.entrySet()) {
                if (null != entry.getKey()) {
                    // The key match is exact and case-sensitive, and null keys are skipped. If the
                    // header has several values the last one wins, and the search then stops.
                    if (entry.getKey().equals("Content-Type")) {
                        for (String ctype : entry.getValue()) {
                            contentType = ctype;
                        }
                        break;
                    }
                }
            }
            if (contentType.startsWith("application/json")) {
                new HttpFetcher().fetch(surfaceCallback.dialog.sourceUrl, VideoFeed.class, new VideoFeedCallback(this));
            } else {
                try {
                    // playbackUrl is recorded even when there is no player to prepare.
                    surfaceCallback.dialog.playbackUrl = surfaceCallback.dialog.sourceUrl;
                    // The player is null once finish has released it; a late response then
                    // prepares nothing.
                    if (surfaceCallback.dialog.mediaPlayer != null) {
                        surfaceCallback.dialog.mediaPlayer.setDataSource(surfaceCallback.dialog.adSession.activity, Uri.parse(surfaceCallback.dialog.playbackUrl));
                        surfaceCallback.dialog.mediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    Log.e("PopupVideoViewDialog", "Error:", e);
                    // A failure to set or prepare the source ends as a completion with error, not
                    // a dismissal.
                    surfaceCallback.dialog.finish(false, true);
                }
            }
        } else {
            Log.e("PopupVideoViewDialog", "Error getting video", response.error);
            surfaceCallback.dialog.finish(true, true);
        }
    }
}
