/*
 * fromJson reads one array from the JSON and parses each element in order with
 * MetricEvent.fromJson. The batch then exposes the events as a read-only list.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metric batch the dashboard sends: a list of {@link MetricEvent}s.
 */
final class EventBatch {
    private final List<MetricEvent> events;

    private EventBatch(List<MetricEvent> events) {
        // The list is built locally in fromJson and only wrapped here, so no caller can change the
        // batch's events.
        this.events = Collections.unmodifiableList(events);
    }

    static EventBatch fromJson(JSONObject json, HostContext environment) throws ApptimizeException {
        JSONArray items = json.getJSONArray(""); // hidden key
        // Presized to the array length; the events keep the array's order. If any element throws,
        // the exception leaves fromJson and no partial batch is made.
        List<MetricEvent> events = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            events.add(MetricEvent.fromJson(items.getJSONObject(i)));
        }
        return new EventBatch(events);
    }

    List<MetricEvent> getEvents() {
        return events;
    }
}
