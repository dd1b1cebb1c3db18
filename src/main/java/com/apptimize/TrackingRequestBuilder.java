/*
 * Concrete ParamsRequestBuilder whose self() returns this, so setter chains keep its type.
 */
package com.apptimize;

class TrackingRequestBuilder extends ParamsRequestBuilder<TrackingRequestBuilder> {

    protected TrackingRequestBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected TrackingRequestBuilder self() {
        return this;
    }
}
