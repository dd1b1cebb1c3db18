/*
 * Round-trips a variant's identity, recorded metrics and run count through JSON. fromJson reads
 * the metric objects into fresh maps and builds the Details, Info and Metrics parts. writeJson
 * writes the same parts back under the same KEYS indexes, so the two methods must stay in step.
 * Metrics keeps two maps per name: the latest value and a running total.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The metrics kept for one variant until they are uploaded: the values and sums recorded per name, and its runs.
 */
class Variant {
    // hidden JSON keys: id, experiment id, name, values, sums, runs
    private static final String[] KEYS = {"", "", "", "", "", ""};

    final Details details;
    final Info info;
    final Metrics metrics;
    private int runs;

    Variant(Details details, Info info, Metrics metrics, int runs) {
        this.details = details;
        this.info = info;
        this.metrics = metrics;
        this.runs = runs;
    }

    static Variant fromJson(JSONObject json, HostContext env) {
        // The id, the experiment id and both metric objects are required, and a missing one makes
        // getLong, getString or getJSONObject throw JSONException. A missing name reads as null
        // and missing runs read as 0.
        Metrics metrics = new Metrics();
        readDoubles(json.getJSONObject(KEYS[3]), metrics.values);
        readDoubles(json.getJSONObject(KEYS[4]), metrics.sums);
        return new Variant(new Details(json.getLong(KEYS[0])), new Info(json.getString(KEYS[1]), json.optString(KEYS[2], null)),
                metrics, json.optInt(KEYS[5]));
    }

    private static void readDoubles(JSONObject json, Map<String, Double> into) {
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String name = i.next();
            // Every metric is read with getDouble, so a single non-numeric entry throws and aborts
            // the whole read.
            into.put(name, json.getDouble(name));
        }
    }

    synchronized JSONObject writeJson() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], details.getId());
        json.put(KEYS[1], info.getExperimentId());
        // A null name is written as JSONObject.NULL, so the key is still present in the output.
        json.put(KEYS[2], info.getName() != null ? info.getName() : JSONObject.NULL);
        // new JSONObject(map) copies the entries at this point, so later metric changes don't
        // alter the returned JSON.
        json.put(KEYS[3], new JSONObject(metrics.values));
        json.put(KEYS[4], new JSONObject(metrics.sums));
        json.put(KEYS[5], runs);
        return json;
    }

    /** Records one run of the variant's test. */
    synchronized void recordRun() {
        // The count starts from the value given at construction or read from JSON, and grows by
        // one per call under the instance lock.
        runs++;
    }

    static final class Details {
        private final Long id;

        Details(Long id) {
            this.id = id;
        }

        Long getId() {
            return id;
        }
    }

    static final class Info {
        private final String experimentId;
        private final String name;

        Info(String experimentId, String name) {
            this.experimentId = experimentId;
            this.name = name;
        }

        String getExperimentId() {
            return experimentId;
        }

        String getName() {
            return name;
        }
    }

    static final class Metrics {
        final Map<String, Double> values = new HashMap<String, Double>();
        final Map<String, Double> sums = new HashMap<String, Double>();

        synchronized void setValue(String name, double value) {
            values.put(name, value);
        }

        synchronized void addValue(String name, double value) {
            Double sum = sums.get(name);
            // The first value for a name starts its total and later values add to it. For example,
            // addValue("t", 2) and then addValue("t", 3) leaves t=5.0 in sums, while setValue
            // keeps only the latest value.
            sums.put(name, sum != null ? sum + value : value);
        }
    }
}
