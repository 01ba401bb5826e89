package com.ixrario.sdk.json;

import java.util.List;

/**
 * A linear video ad: its media files, tracking pixels and click.
 */
public class Linear {
    /**
     * Gson sets these by field name. Any absent key stays null, so callers check each one.
     */
    private List<MediaFile> mediaFiles;
    private List<TrackingEvent> trackingEvents;
    private VideoClick videoClick;

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public VideoClick getVideoClick() {
        return videoClick;
    }
}
