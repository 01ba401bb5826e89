package com.ixrario.sdk.json;

import java.util.List;

/**
 * An ad served in line: its impression pixels and creatives.
 */
public class InLine {
    /**
     * Pixel URLs; Gson leaves this null when the key is absent.
     */
    private List<String> impression;
    private List<Creative> creatives;

    public List<String> getImpression() {
        return impression;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }
}
