/*
 * Handles the parsed JSON ad feed. It takes the first media file of the first creative's linear ad
 * as the video, fires the feed's impression pixels and prepares the player with that URL. Each
 * failure ends the dialog as a completion with error, so the listener gets onCompleted("error"): a
 * failed fetch, a missing creative or media file, or an empty URL.
 */
package com.ixrario.sdk;

import android.net.Uri;
import android.util.Log;

import com.ixrario.sdk.json.VideoFeed;

final class VideoFeedCallback implements HttpFetcher.FetchCallback<VideoFeed> {
    final ContentTypeCallback contentTypeCallback;
    VideoFeedCallback(ContentTypeCallback contentTypeCallback) {
        this.contentTypeCallback = contentTypeCallback;
    }
    @Override
    public void onResponse(HttpFetcher.FetchResponse<VideoFeed> response) {
        if (response.success) {
            // The feed is stored before it is checked. fireTrackingEvent and openClickThrough
            // later read it from the dialog.
            contentTypeCallback.surfaceCallback.dialog.feed = response.data;
            // Each link down to a non-empty media file list is checked for null or emptiness
            // before the first media file is read.
            if (contentTypeCallback.surfaceCallback.dialog.feed.getAd() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().size() > 0 && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear().getMediaFiles() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear().getMediaFiles().size() > 0) {
                // A first media file with a null or empty URL counts as a failure.
                if (contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear().getMediaFiles().get(0).getUrl() != null && contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear().getMediaFiles().get(0).getUrl().length() > 0) {
                    String videoUrl = contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getCreatives().get(0).getLinear().getMediaFiles().get(0).getUrl();
                    Log.d("PopupVideoViewDialog", "found successful json result playing video at (" + videoUrl + ")");
                    // Impression pixels are fired as soon as a playable URL is found, before the
                    // player is prepared. They are sent as given, without resolveUrl.
                    if (contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getImpression() != null) {
                        for (String pixel : contentTypeCallback.surfaceCallback.dialog.feed.getAd().getInLine().getImpression()) {
                            Log.d("PopupVideoViewDialog", "firing impression pixel at (" + pixel + ")");
                            new HttpFetcher().fetch(pixel);
                        }
                    }
                    try {
                        contentTypeCallback.surfaceCallback.dialog.playbackUrl = videoUrl;
                        // The player is null once finish or onPrepared has released it; then
                        // nothing is prepared.
                        if (contentTypeCallback.surfaceCallback.dialog.mediaPlayer != null) {
                            contentTypeCallback.surfaceCallback.dialog.mediaPlayer.setDataSource(contentTypeCallback.surfaceCallback.dialog.adSession.activity, Uri.parse(contentTypeCallback.surfaceCallback.dialog.playbackUrl));
                            // prepareAsync returns at once, and playback begins in the dialog's
                            // onPrepared.
                            contentTypeCallback.surfaceCallback.dialog.mediaPlayer.prepareAsync();
                        }
                    } catch (Exception e) {
                        Log.e("PopupVideoViewDialog", "Error:", e);
                        // If setting the source or preparing throws, the dialog finishes with
                        // error.
                        contentTypeCallback.surfaceCallback.dialog.finish(false, true);
                    }
                } else {
                    Log.e("PopupVideoViewDialog", "Error getting video", response.error);
                    contentTypeCallback.surfaceCallback.dialog.finish(false, true);
                }
            } else {
                Log.e("PopupVideoViewDialog", "Error getting video", response.error);
                contentTypeCallback.surfaceCallback.dialog.finish(false, true);
            }
        } else {
            Log.e("PopupVideoViewDialog", "Error getting video", response.error);
            contentTypeCallback.surfaceCallback.dialog.finish(false, true);
        }
    }
}
