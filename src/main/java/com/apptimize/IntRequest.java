/*
 * A BaseRequest that copies one int limit from its builder at construction and writes it into the
 * request JSON under a fixed key.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A request carrying a limit.
 */
class IntRequest extends BaseRequest {
    private static final String LIMIT = "";

    private final int limit;

    IntRequest(IntRequestBuilder<?> builder) {
        super(builder);
        this.limit = IntRequestBuilder.limitOf(builder);
    }

    static IntBuilderImpl newBuilder() {
        return new IntBuilderImpl(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        json.put(LIMIT, limit);
    }
}
