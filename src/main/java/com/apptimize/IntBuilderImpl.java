/*
 * Concrete IntRequestBuilder whose self returns this, so chained setters keep this type.
 */
package com.apptimize;

class IntBuilderImpl extends IntRequestBuilder<IntBuilderImpl> {
    protected IntBuilderImpl(BuilderContext store) {
        super(store);
    }

    @Override
    protected IntBuilderImpl self() {
        return this;
    }
}
