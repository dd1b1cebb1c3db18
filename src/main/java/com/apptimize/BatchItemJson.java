/*
 * Builds one batch item in its constructor from the experiment id, the metric's JSON, and the
 * context's attribute and property maps converted through JsonMaps.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * One item of the metric batch sent back to the dashboard: the experiment, its event and the
 * device context (attributes and properties) it was evaluated in. Keys are hidden strings.
 */
class BatchItemJson extends JSONObject {
    BatchItemJson(ServerCommandHandler handler, Long experimentId, MetricEvent metric, RequestConfig context) {
        put("", experimentId);
        put("", metric.toJson());
        put("", JsonMaps.toJson(context.getAttributes()));
        put("", JsonMaps.toJson(context.getProperties()));
    }
}
