/*
 * A view change that also carries a type name, fixed at construction and read through getType.
 */
package com.apptimize;

import java.util.List;

// A value applied to the matched views at one of two moments, named by its type.
class BindingEntry extends ViewChange {
    private final String type;

    BindingEntry(List<Attributes> path, String type, Object value) {
        super(path, value);
        this.type = type;
    }

    String getType() {
        return type;
    }
}
