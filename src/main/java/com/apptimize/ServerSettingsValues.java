/*
 * Holds nine settings, each null when unset, and the getters map the fields to their meanings,
 * filling in defaults where a field is null. The fields are final, but the lists and the map are
 * kept by reference.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Server settings: metadata URL lists, poll intervals, an expiry and the URL templates of string sets.
 */
class ServerSettingsValues {
    // hidden key of the secondary key in the attributes (ServerSettingsBuilder puts it there)
    private static final String SECONDARY_KEY = "";
    // poll interval of the default settings and where the settings give none
    private static final long DEFAULT_INTERVAL = 3600000L;

    /**
     * Start and end times are null, so DEFAULT never expires. Both intervals are set, and the
     * lists and the map are empty and read-only.
     */
    static final ServerSettingsValues DEFAULT = new ServerSettingsValues(null, null, DEFAULT_INTERVAL, DEFAULT_INTERVAL,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    final Long startTime;
    final Long endTime;
    final Long count;
    final Long maxSize;
    final List<String> tags;
    final List<String> names;
    final List<String> keys;
    final List<String> values;
    final Map<String, String> attributes;

    ServerSettingsValues(Long startTime, Long endTime, Long count, Long maxSize, List<String> tags, List<String> names,
               List<String> keys, List<String> values, Map<String, String> attributes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.maxSize = maxSize;
        this.tags = tags;
        this.names = names;
        this.keys = keys;
        this.values = values;
        this.attributes = attributes;
    }

    /** Metadata URLs read from the cache only. */
    List<String> getKeys() {
        return keys;
    }

    /** Metadata URLs used before the first metadata arrives. */
    List<String> getDefaults() {
        return names;
    }

    List<String> getNext() {
        return tags;
    }

    List<String> getExtras() {
        return values;
    }

    /**
     * Null when attributes is null or lacks the key.
     */
    String getSecondaryKey() {
        return attributes != null ? attributes.get(SECONDARY_KEY) : null;
    }

    /** True once the settings' end time has passed. */
    boolean isExpired() {
        // The end time must be strictly earlier than now. An endTime of 1000 with the clock at
        // 2000 is expired, but with the clock at 1000 it is not. A null endTime never expires.
        return endTime != null && endTime < System.currentTimeMillis();
    }

    /** The poll interval in the foreground. */
    long getForegroundInterval() {
        // Read from count; null falls back to DEFAULT_INTERVAL.
        return count != null ? count : DEFAULT_INTERVAL;
    }

    /** The poll interval otherwise. */
    long getDuration() {
        // Read from maxSize; null falls back to DEFAULT_INTERVAL.
        return maxSize != null ? maxSize : DEFAULT_INTERVAL;
    }

    /** URL templates of the string sets, by name. */
    Map<String, String> getUrlTemplates() {
        // Returns the whole attributes map, so it also holds the secondary-key entry when one is
        // present.
        return attributes != null ? attributes : Collections.<String, String>emptyMap();
    }

    @Override
    public String toString() {
        // Joins every field with no separators, writing null fields as the text null.
        return "" + startTime + endTime + count + maxSize + tags + names + keys + values + attributes;
    }
}
