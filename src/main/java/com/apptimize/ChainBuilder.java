/*
 * Concrete list-request builder whose self() returns this instance, so inherited fluent setters
 * keep the ChainBuilder type while chaining.
 */
package com.apptimize;

class ChainBuilder extends ListRequestBuilder<ChainBuilder> {
    protected ChainBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ChainBuilder self() {
        return this;
    }
}
