/*
 * Concrete BaseActionBuilder whose self is public and returns this, keeping chained setters typed
 * as this class.
 */
package com.apptimize;

public class SimpleRequestBuilder extends BaseActionBuilder<SimpleRequestBuilder> {

    protected SimpleRequestBuilder(BuilderContext store) {
        super(store);
    }

    @Override
    public SimpleRequestBuilder self() {
        return this;
    }

}
