/*
 * Adds an int limit to the request builder and builds an IntRequest from itself; the limit stays 0
 * unless setLimit is called.
 */
package com.apptimize;

public abstract class IntRequestBuilder<T extends IntRequestBuilder<T>> extends RequestBuilder<T, IntRequest> {

    public IntRequestBuilder(BuilderContext store) {
        super(store);
    }

    private int limit;

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    @Override
    public IntRequest build() {
        return new IntRequest(this);
    }

    static int limitOf(IntRequestBuilder builder) {
        return builder.limit;
    }
}
