/*
 * A ViewChange that adds a property name; the path and value are passed to the base class.
 */
package com.apptimize;

import java.util.List;

// Sets the named property of the matched views to the value.
class PropertySpec extends ViewChange {
    private final String name;

    PropertySpec(List<Attributes> path, String name, Object value) {
        super(path, value);
        this.name = name;
    }

    String getName() {
        return name;
    }
}
