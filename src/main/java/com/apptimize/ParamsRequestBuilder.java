/*
 * Fluent builder holding a name, target filter and attribute map for a ParamsRequest. Each setter
 * stores its argument as given, without copying it, and returns self() for chaining. build hands
 * the builder itself to ParamsRequest. The static ...Of methods let package code read the private
 * fields of a given builder, and a field that was never set reads as null.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsRequestBuilder<T extends ParamsRequestBuilder<T>> extends RequestBuilder<T, ParamsRequest> {

    private Map<String, Object> attributes;
    private String name;
    private TargetFilter targetFilter;

    public ParamsRequestBuilder(BuilderContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setTargetFilter(TargetFilter targetFilter) {
        this.targetFilter = targetFilter;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    @Override
    public ParamsRequest build() {
        return new ParamsRequest(this);
    }

    /**
     * Raw Map type: the stored map is returned as it is, not a copy.
     */
    static Map attributesOf(ParamsRequestBuilder builder) {
        return builder.attributes;
    }

    static String nameOf(ParamsRequestBuilder builder) {
        return builder.name;
    }

    static TargetFilter targetFilterOf(ParamsRequestBuilder builder) {
        return builder.targetFilter;
    }
}
