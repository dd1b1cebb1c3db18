/*
 * A BaseRequest carrying a minimum delay, a maximum delay and a timeout, copied from its builder
 * and written as three JSON numbers.
 */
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
        // Read through TimedBuilder's static accessors at construction, so later changes to the
        // builder do not affect this request.
        this.minDelay = TimedBuilder.minDelayOf(builder);
        this.maxDelay = TimedBuilder.maxDelayOf(builder);
        this.timeout = TimedBuilder.timeoutOf(builder);
    }

    static ListenerRequestBuilder newBuilder() {
        // Returns a ListenerRequestBuilder with a null context.
        return new ListenerRequestBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        json.put(KEYS[0], minDelay);
        json.put(KEYS[1], maxDelay);
        json.put(KEYS[2], timeout);
    }
}
