package com.apptimize;

class DefaultTaskBuilder extends BasicRequestBuilder<DefaultTaskBuilder> {
    protected DefaultTaskBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected DefaultTaskBuilder self() {
        return this;
    }
}
