/*
 * Tracks two maps from experiment id to timestamp: an unmodifiable snapshot map and a mutable map
 * that record fills in. update rebuilds both maps against a given set of ids. In the snapshot it
 * keeps existing timestamps and gives new ids the current time, while the mutable map keeps only
 * ids it already held. Every instance method is synchronized on the tracker, and fromJson and
 * toJson move both maps to and from JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps timestamps keyed by experiment id. Thread-safe.
 */
public class SequenceTracker {

    /**
     * Never changed in place. update replaces it with a new unmodifiable map, so getSnapshot can
     * hand it out directly.
     */
    private Map<Long, Long> readOnlyView;
    /**
     * Changed in place by record. getCurrent returns a copy, so callers do not see later changes.
     */
    private Map<Long, Long> mutableMap;

    SequenceTracker() {
        readOnlyView = (Map<Long, Long>) Collections.EMPTY_MAP;
        mutableMap = new HashMap<Long, Long>();
    }

    private SequenceTracker(Map<Long, Long> current, Map<Long, Long> future) {
        // Both maps are copied, so later changes to the caller's maps do not reach this tracker.
        readOnlyView = Collections.unmodifiableMap(new HashMap<Long, Long>(current));
        mutableMap = new HashMap<Long, Long>(future);
    }

    /**
     * Writes the snapshot map under keys[0] and the mutable map under keys[1]. fromJson reads its
     * maps from keys[3] and keys[4].
     */
    synchronized JSONObject toJson() throws JSONException {
        final JSONObject rootObject = new JSONObject();

        rootObject.put(keys[0], mapToJson(readOnlyView));
        rootObject.put(keys[1], mapToJson(mutableMap));

        return rootObject;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        final int mode = ControlFlags.mode;
        final Map<String, Object> data = new HashMap<String, Object>();
        for (final Map.Entry<Long, Long> item : map.entrySet()) {
            // JSON object names are strings, so each Long id is written as its decimal text; for
            // example, 42 becomes "42".
            data.put(String.valueOf(item.getKey()), item.getValue());
            if (mode != 0) {
                break;
            }
        }
        return new JSONObject(data);
    }

    static SequenceTracker fromJson(JSONObject obj) throws JSONException {
        // The first map read becomes the snapshot, and the second becomes the mutable map.
        Map<Long, Long> current = parseLongMap(keys[3], obj);
        Map<Long, Long> future = parseLongMap(keys[4], obj);

        return new SequenceTracker(current, future);
    }

    private static Map<Long, Long> parseLongMap(String key, JSONObject obj) throws JSONException {
        final int mode = ControlFlags.mode;
        final Map<String, Long> map = JsonMaps.filterByKeyType(key, obj, Long.class);
        final Map<Long, Long> result = new HashMap<Long, Long>();
        for (final Map.Entry<String, Long> item : map.entrySet()) {
            final String keyText = item.getKey();
            try {
                // Names must parse as decimal longs. A name such as "abc" turns the
                // NumberFormatException into a JSONException that includes the text, so one bad id
                // fails the whole load.
                final long keyLong = Long.parseLong(keyText);
                result.put(keyLong, item.getValue());
            } catch (NumberFormatException e) {
                throw new JSONException(keys[2] + keyText);
            }
            if (mode != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Example: with snapshot {1:100}, mutable {1:150, 2:160}, ids {1,3} and now 200, the result is
     * snapshot {1:100, 3:200} and mutable {1:150}. Id 2 is dropped from both maps, and the method
     * returns true.
     */
    synchronized boolean update(Set<Long> experimentIds, long timestampNow) {
        final int mode = ControlFlags.mode;
        final Map<Long, Long> newReadOnlyView = new HashMap<Long, Long>();
        final Map<Long, Long> newMutableMap = new HashMap<Long, Long>();
        // A null set is treated as empty, which clears both maps.
        if (experimentIds != null) {
            for (Long experimentId : experimentIds) {
                if (readOnlyView.containsKey(experimentId)) {
                    newReadOnlyView.put(experimentId, readOnlyView.get(experimentId));
                    // A non-zero mode overwrites the kept value with the current timestamp.
                    if (mode != 0) {
                        newReadOnlyView.put(experimentId, timestampNow);
                    }
                } else {
                    newReadOnlyView.put(experimentId, timestampNow);
                }

                if (mutableMap.containsKey(experimentId)) {
                    newMutableMap.put(experimentId, mutableMap.get(experimentId));
                }
                if (mode != 0) {
                    break;
                }
            }
        }

        boolean result = false;
        // A map is replaced only when its contents differ, so the return value says whether
        // anything changed. Calling again with the same ids and no record in between returns
        // false.
        if (!readOnlyView.equals(newReadOnlyView)) {
            readOnlyView = Collections.unmodifiableMap(newReadOnlyView);
            result = true;
        }

        if (!mutableMap.equals(newMutableMap)) {
            mutableMap = newMutableMap;
            result = true;
        }

        return result;
    }

    /**
     * Stores the first timestamp seen for an id and keeps it. A repeat call returns false and
     * leaves the earlier time. versionId is not used.
     */
    synchronized boolean record(long experimentId, long versionId, long timestampNow) {
        if (!mutableMap.containsKey(experimentId)) {
            mutableMap.put(experimentId, timestampNow);
            return true;
        } else {
            return false;
        }
    }

    synchronized boolean contains(long experimentId) {
        return mutableMap.containsKey(experimentId);
    }

    /**
     * Returns the stored unmodifiable map itself. update swaps in a new map instead of changing
     * this one, so the map a caller receives does not change afterwards.
     */
    synchronized Map<Long, Long> getSnapshot() {
        return readOnlyView;
    }

    /**
     * Returns a fresh unmodifiable copy, because mutableMap is changed in place by record.
     */
    synchronized Map<Long, Long> getCurrent() {
        return Collections.unmodifiableMap(new HashMap<Long, Long>(mutableMap));
    }

    // Decodes the XOR-masked key strings.
    static {
        final String[] encoded = {"", "", "", "", ""};
        final String[] decoded = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int i;
                switch (j % 5) {
                case 0: i = 12; break;
                case 1: i = 73; break;
                case 2: i = 50; break;
                case 3: i = 107; break;
                default: i = 115;
                }
                chars[j] ^= ((char) i);
            }
            decoded[n] = (new String(chars)).intern();
        }
        keys = decoded;
    }

    private static final String[] keys;

}
