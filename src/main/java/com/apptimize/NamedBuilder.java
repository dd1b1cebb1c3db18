/*
 * Fluent builder that records a name for a NamedRequest. setName returns self() so calls can
 * chain, and the package-level nameOf reads the stored name, which is null until setName is
 * called.
 */
package com.apptimize;

    public abstract class NamedBuilder<T extends NamedBuilder<T>> extends RequestBuilder<T, NamedRequest> {
    private String name;

    public NamedBuilder(BuilderContext context) {
        super(context);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public NamedRequest build() {
        return new NamedRequest(this);
    }

    static String nameOf(NamedBuilder builder) {
        return builder.name;
    }
}
