package com.ixrario.sdk.json;

/**
 * A tracking pixel sent when its event, such as "start" or "midpoint", happens.
 */
public class TrackingEvent {
    /**
     * The event name that decides when url is sent.
     */
    private String event;
    private String url;

    public String getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }
}
