/*
 * Supplies build() for task-request builders: the builder passes itself to a new TaskRequest.
 */
package com.apptimize;

public abstract class BaseTaskBuilder<T extends BaseTaskBuilder<T>> extends RequestBuilder<T, TaskRequest> {
    public BaseTaskBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public TaskRequest build() {
        return new TaskRequest(this);
    }
}
