/*
 * Supplies build() for action-request builders: the builder passes itself to a new ActionRequest.
 */
package com.apptimize;

public abstract class BaseActionBuilder<T extends BaseActionBuilder<T>> extends RequestBuilder<T, ActionRequest> {
    public BaseActionBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    public ActionRequest build() {
        return new ActionRequest(this);
    }
}
