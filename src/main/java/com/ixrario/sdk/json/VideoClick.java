package com.ixrario.sdk.json;

import java.util.List;

/**
 * The page a click opens and the pixels it sends.
 */
public class VideoClick {
    /**
     * The landing page URL; it may hold a [CACHEBUSTING] macro for resolveUrl to fill.
     */
    private String clickThrough;
    private List<String> clickTracking;

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }
}
