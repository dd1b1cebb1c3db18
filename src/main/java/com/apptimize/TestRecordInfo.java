/*
 * Serializable record of a start time, an end time and an elapsed value, which can be turned into
 * JSON one record at a time or as a list. getId returns the start time, so two records with the
 * same start time share an id.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRecordInfo implements Serializable {

    private final long startTime;
    private final long endTime;
    private final long elapsed;

    TestRecordInfo(final long startTime, final long endTime, final long elapsed) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.elapsed = elapsed;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();

        obj.put("", startTime);
        obj.put("", endTime);
        obj.put("", elapsed);

        return obj;
    }

    long getStartTime() { return startTime; }

    long getEndTime() { return endTime; }

    long getElapsed() { return elapsed; }

    long getId() { return startTime; }

    /**
     * Keeps the list's order. An empty list gives an empty array, and a null list throws
     * NullPointerException.
     */
    static JSONArray toJsonArray(List<TestRecordInfo> records) throws JSONException {
        final JSONArray array = new JSONArray();
        for (TestRecordInfo record : records) {
            array.put(record.toJson());
        }
        return array;
    }
}
