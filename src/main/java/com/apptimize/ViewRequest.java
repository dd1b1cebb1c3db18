/*
 * Implements Resolver for a single view. It finds the registered property for a key, returns the
 * value saved for that property if the map holds one, and otherwise reads the view's live value.
 * Keys with no registered property, and reads that fail, both resolve to null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// Resolves a key missing from a view's node from the view's registered properties, preferring
// the value the view had before a change was applied.
class ViewRequest implements Resolver {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> values;

    ViewRequest(PropertyRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> values) {
        this.registry = registry;
        this.view = view;
        this.values = values;
    }

    @Override
    public Object resolve(String key) {
        ViewProperty<?, ?, ?> property = registry.findProperty(view, key);
        if (property == null) {
            return null;
        }
        // Uses containsKey rather than a null check, so a saved null still wins over the live
        // value.
        if (values.containsKey(property)) {
            return values.get(property);
        }
        try {
            // A PropertyException from the read, such as UnsupportedException, yields null just as
            // an unknown key does.
            return property.readValue(view);
        } catch (PropertyException e) {
            return null;
        }
    }
}
