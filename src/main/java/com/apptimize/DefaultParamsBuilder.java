/*
 * Concrete SetListRequestBuilder whose self() returns this, so setter chains keep the concrete
 * type.
 */
package com.apptimize;

class DefaultParamsBuilder extends SetListRequestBuilder<DefaultParamsBuilder> {
    protected DefaultParamsBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultParamsBuilder self() {
        return this;
    }
}
