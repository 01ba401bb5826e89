package com.ixrario.sdk.json;

/**
 * A video ad feed: the document that a JSON sourceUrl answers.
 */
public class VideoFeed {
    /**
     * The one ad; null when the feed's JSON has no "ad" key.
     */
    private Ad ad;

    public Ad getAd() {
        return ad;
    }
}
