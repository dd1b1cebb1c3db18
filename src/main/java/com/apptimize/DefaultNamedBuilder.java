/*
 * Concrete ParamsTaskBuilder whose self() returns this, so setter chains keep the concrete type.
 */
package com.apptimize;

class DefaultNamedBuilder extends ParamsTaskBuilder<DefaultNamedBuilder> {

    protected DefaultNamedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultNamedBuilder self() {
        return this;
    }
}
