package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * A tracked event: its name, kind and attributes.
 */
class ParamsRequest extends BaseRequest {
    // hidden JSON keys: attributes, name, kind
    private static final String[] KEYS = {"", "", ""};

    private final Map<String, Object> params2;
    private final String userId;
    private final TargetFilter targetFilter;

    ParamsRequest(ParamsRequestBuilder<?> builder) {
        super(builder);
        this.params2 = ParamsRequestBuilder._access$1800(builder);
        this.userId = ParamsRequestBuilder._access$1900(builder);
        this.targetFilter = ParamsRequestBuilder._access$2000(builder);
    }

    static TrackingRequestBuilder newBuilder() {
        return new TrackingRequestBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        if (params2 != null) {
            json.put(KEYS[0], new JSONObject(params2));
        }
        if (userId != null) {
            json.put(KEYS[1], userId);
        }
        if (targetFilter != null) {
            json.put(KEYS[2], targetFilter.getKey());
        }
    }
}
