/*
 * Wraps one view test's JSON and converts lists of them to and from JSON arrays. wrap collects the
 * view changes of several tests into one read-only list, test by test and in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view test that applies: the view changes of its variant.
 */
class ActiveTest {
    // hidden JSON key of the changes
    private static final String CHANGES = "";

    private final JSONObject json;

    ActiveTest(JSONObject json) {
        this.json = json;
    }

    static ActiveTest fromJson(JSONObject json) {
        return new ActiveTest(json);
    }

    JSONObject toJson() {
        // Copied by serializing and reparsing, so a caller that edits the result never changes the
        // stored JSON.
        return new JSONObject(json.toString());
    }

    static List<ActiveTest> listFromJson(JSONArray json) {
        List<ActiveTest> tests = new ArrayList<ActiveTest>();
        // getJSONObject throws if an element is not an object, so a single malformed entry fails
        // the whole list.
        for (int i = 0; i < json.length(); i++) {
            tests.add(fromJson(json.getJSONObject(i)));
        }
        return tests;
    }

    static JSONArray listToJson(List<ActiveTest> tests) {
        JSONArray json = new JSONArray();
        for (ActiveTest test : tests) {
            json.put(test.toJson());
        }
        return json;
    }

    /** The view changes of all the given tests, in order. */
    static List<ViewChange> wrap(List<ActiveTest> tests) {
        List<ViewChange> changes = new ArrayList<ViewChange>();
        for (ActiveTest test : tests) {
            // optJSONArray gives null when the key is missing or not an array, and such a test
            // adds no changes.
            JSONArray changesJson = test.json.optJSONArray(CHANGES);
            if (changesJson == null) {
                continue;
            }
            for (int i = 0; i < changesJson.length(); i++) {
                changes.add(ViewChange.fromJson(changesJson.getJSONObject(i)));
            }
        }
        // Read-only, so callers cannot add to or reorder the changes.
        return Collections.unmodifiableList(changes);
    }
}
