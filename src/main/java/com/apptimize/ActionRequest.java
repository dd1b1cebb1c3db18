/*
 * A request carrying only the fields common to all requests.
 */
package com.apptimize;

/**
 * A request with only the common fields (session stop).
 */
class ActionRequest extends BaseRequest {
    ActionRequest(BaseActionBuilder<?> builder) {
        super(builder);
    }

    static SimpleRequestBuilder newBuilder() {
        // The builder starts with a null argument.
        return new SimpleRequestBuilder(null);
    }
}
