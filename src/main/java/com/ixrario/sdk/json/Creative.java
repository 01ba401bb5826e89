package com.ixrario.sdk.json;

/**
 * One creative; the popup plays its linear part.
 */
public class Creative {
    /**
     * Null when the creative has no "linear" object.
     */
    private Linear linear;

    public Linear getLinear() {
        return linear;
    }
}
