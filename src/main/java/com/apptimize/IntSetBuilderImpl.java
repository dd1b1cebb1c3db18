/*
 * Concrete IntSetListRequestBuilder; self returns this, so chained setters return this exact type.
 */
package com.apptimize;

class IntSetBuilderImpl extends IntSetListRequestBuilder<IntSetBuilderImpl> {

    protected IntSetBuilderImpl(BuilderContext store) {
        super(store);
    }

    @Override
    protected IntSetBuilderImpl self() {
        return this;
    }
}
