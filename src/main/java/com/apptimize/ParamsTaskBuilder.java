/*
 * Fluent builder holding a name and an attribute map for a ParamsTaskRequest. Setters store their
 * arguments without copying and return self() for chaining, and build passes the builder to
 * ParamsTaskRequest. The package-level ...Of accessors read the fields, which are null when never
 * set.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsTaskBuilder<T extends ParamsTaskBuilder<T>> extends RequestBuilder<T, ParamsTaskRequest> {
    private Map<String, Object> attributes;
    private String name;
    public ParamsTaskBuilder(BuilderContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }
    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    @Override
    public ParamsTaskRequest build() {
        return new ParamsTaskRequest(this);
    }

    static Map attributesOf(ParamsTaskBuilder builder) {
        return builder.attributes;
    }

    static String nameOf(ParamsTaskBuilder builder) {
        return builder.name;
    }
}
