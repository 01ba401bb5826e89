package com.ixrario.sdk.json;

/**
 * One encoding of the video.
 */
public class MediaFile {
    /**
     * The video's address, from the "url" key; null when absent.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
