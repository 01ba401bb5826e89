package com.ixrario.sdk.json;

/**
 * One ad of the feed.
 */
public class Ad {
    /**
     * Filled by Gson from the "inLine" key; null when that key is absent.
     */
    private InLine inLine;

    public InLine getInLine() {
        return inLine;
    }
}
