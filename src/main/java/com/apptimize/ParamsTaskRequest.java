package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * A named attribute bag.
 */
class ParamsTaskRequest extends BaseRequest {
    // hidden JSON keys: attributes, name
    private static final String[] KEYS = {"", ""};

    private final Map<String, Object> taskParams;
    private final String taskId;

    ParamsTaskRequest(ParamsTaskBuilder<?> builder) {
        super(builder);
        this.taskParams = ParamsTaskBuilder._access$2100(builder);
        this.taskId = ParamsTaskBuilder._access$2200(builder);
    }

    static DefaultNamedBuilder newBuilder() {
        return new DefaultNamedBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        if (taskParams != null) {
            json.put(KEYS[0], new JSONObject(taskParams));
        }
        if (taskId != null) {
            json.put(KEYS[1], taskId);
        }
    }
}
