/*
 * Concrete BaseTaskBuilder whose self() returns this, so chained calls keep its type.
 */
package com.apptimize;

class DefaultTaskBuilder extends BaseTaskBuilder<DefaultTaskBuilder> {
    protected DefaultTaskBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultTaskBuilder self() {
        return this;
    }
}
