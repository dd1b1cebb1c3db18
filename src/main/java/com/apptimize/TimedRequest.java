package com.apptimize;

import org.json.JSONObject;

/**
 * A request carrying delays and a timeout.
 */
class TimedRequest extends BaseRequest {
    // hidden JSON keys: min delay, max delay, timeout
    private static final String[] KEYS = {"", "", ""};

    private final long minDelay;
    private final long maxDelay;
    private final long timeout;

    TimedRequest(TimedBuilder<?> builder) {
        super(builder);
        this.minDelay = TimedBuilder._access$800(builder);
        this.maxDelay = TimedBuilder._access$900(builder);
        this.timeout = TimedBuilder._access$1000(builder);
    }

    static ListenerRequestBuilder newBuilder() {
        return new ListenerRequestBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        json.put(KEYS[0], minDelay);
        json.put(KEYS[1], maxDelay);
        json.put(KEYS[2], timeout);
    }
}
