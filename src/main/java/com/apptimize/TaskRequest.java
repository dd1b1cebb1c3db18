/*
 * A BaseRequest with no fields of its own; newBuilder starts a DefaultTaskBuilder with a null
 * context.
 */
package com.apptimize;

/**
 * A request with only the common fields (heartbeat).
 */
class TaskRequest extends BaseRequest {
    TaskRequest(BaseTaskBuilder<?> builder) {
        super(builder);
    }

    static DefaultTaskBuilder newBuilder() {
        return new DefaultTaskBuilder(null);
    }
}
