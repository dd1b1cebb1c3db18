/*
 * Lists the event kinds, each with a wire key and a metric-name prefix fixed when the enum loads.
 */
package com.apptimize;

/**
 * The kinds of tracked events; each has a hidden wire key and a hidden prefix for its metric names.
 */
public enum TargetFilter {
    CUSTOM_EVENT("", ""),
    SESSION_EVENT("", ""),
    SYSTEM_EVENT("", ""),
    SCREEN_VIEW("", ""),
    INTERACTION("", "");

    private final String key;
    private final String v3Prefix;

    TargetFilter(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    /**
     * Returns the constant given at construction; neither value can change afterwards.
     */
    String getKey() {
        return key;
    }

    String getV3Prefix() {
        return v3Prefix;
    }
}
