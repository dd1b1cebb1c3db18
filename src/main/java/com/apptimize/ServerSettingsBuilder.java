/*
 * Builds ServerSettingsValues by copying every field of a starting value. It then lays the
 * non-null fields of merged values over them and can add one attribute under a fixed key.
 * defaults() starts from ServerSettingsValues.DEFAULT. Calls chain, and build takes a snapshot of
 * the current fields as a new value.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerSettingsBuilder {

    private Long startTime;
    private Long endTime;
    private Long count;
    private Long maxSize;
    private List<String> tags;
    private List<String> names;
    private List<String> keys;
    private List<String> values;
    private Map<String, String> attributes;

    /**
     * The key putAttribute stores its value under, computed once in the static block below.
     */
    private final static String attributeKey;

    // The key is XOR-decoded with a repeating five-value mask
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        attributeKey = new String(chars).intern();
    }

    public ServerSettingsBuilder(ServerSettingsValues key) {
        startTime = key.startTime;
        endTime = key.endTime;
        count = key.count;
        maxSize = key.maxSize;
        tags = key.tags;
        names = key.names;
        keys = key.keys;
        values = key.values;
        attributes = key.attributes;
    }

    public static ServerSettingsBuilder defaults() {
        return new ServerSettingsBuilder(ServerSettingsValues.DEFAULT);
    }

    public ServerSettingsBuilder merge(ServerSettingsValues event) {
        // A null argument leaves the builder unchanged.
        if (event == null) {
            return this;
        }

        // A null field means no override, so merge can set values but never clear them. Lists and
        // maps are taken by reference, not copied.
        if (event.startTime != null) {
            startTime = event.startTime;
        }
        if (event.endTime != null) {
            endTime = event.endTime;
        }
        if (event.count != null) {
            count = event.count;
        }
        if (event.maxSize != null) {
            maxSize = event.maxSize;
        }
        if (event.tags != null) {
            tags = event.tags;
        }
        if (event.names != null) {
            names = event.names;
        }
        if (event.keys != null) {
            keys = event.keys;
        }
        if (event.values != null) {
            values = event.values;
        }
        if (event.attributes != null) {
            attributes = event.attributes;
        }

        return this;
    }

    public ServerSettingsBuilder putAttribute(String value) {
        // A null value adds nothing.
        if (value != null) {
            // The entries are copied into a new map, so the starting map, which may be DEFAULT's
            // read-only empty map, is never modified. attributes must be non-null here. defaults()
            // and merge guarantee that, but a value built with null attributes does not.
            Map<String, String> m = new HashMap<>(attributes);
            m.put(attributeKey, value);
            attributes = m;
        }
        return this;
    }

    public ServerSettingsValues build() {
        return new ServerSettingsValues(startTime, endTime, count, maxSize, tags, names, keys, values, attributes);
    }
}
