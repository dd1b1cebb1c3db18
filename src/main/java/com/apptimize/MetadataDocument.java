/*
 * Keeps the raw JSON object and, at construction, reads its version and time ints, a list of
 * strings and a list of ActiveTest entries into final, immutable fields for subclasses such as
 * Metadata to build on. toJson returns a reparsed copy rather than the stored object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A metadata document as the server sent it: version, time, upload targets and view tests.
 */
abstract class MetadataDocument {
    // hidden JSON keys: version, time, upload targets, view tests
    private static final String[] KEYS = {"", "", "", ""};

    private final JSONObject json;
    private final int version;
    private final int time;
    private final List<String> entries;
    private final List<ActiveTest> list;

    MetadataDocument(JSONObject json) {
        this.json = json;
        // optInt yields 0 when a key is absent, so a version or time of 0 may mean the key was
        // missing.
        this.version = json.optInt(KEYS[0]);
        this.time = json.optInt(KEYS[1]);
        List<String> entries = new ArrayList<String>();
        JSONArray entriesJson = json.optJSONArray(KEYS[2]);
        if (entriesJson != null) {
            for (int i = 0; i < entriesJson.length(); i++) {
                entries.add(entriesJson.getString(i));
            }
        }
        this.entries = Collections.unmodifiableList(entries);
        JSONArray listJson = json.optJSONArray(KEYS[3]);
        // A missing array gives the shared empty list rather than a call to
        // ActiveTest.listFromJson.
        this.list = listJson != null ? ActiveTest.listFromJson(listJson) : Collections.<ActiveTest>emptyList();
    }

    int getVersion() {
        return version;
    }

    int getTime() {
        return time;
    }

    List<String> getEntries() {
        return entries;
    }

    List<ActiveTest> getList() {
        return list;
    }

    JSONObject toJson() {
        // Round-tripping through a string gives the caller an independent object, so edits to it
        // never reach this document.
        return new JSONObject(json.toString());
    }
}
