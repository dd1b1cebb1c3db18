/*
 * Adds per-view operations to Bindable: re-attaching to a parent and index, fixing that
 * attachment, applying or refreshing state, rebuilding children, and reacting to a property's
 * value change.
 */
package com.apptimize;

import java.lang.reflect.Method;

// The experiment state kept for one view of a bound hierarchy.
interface ExperimentState extends Bindable {
    // Applies the current state and collects the children again.
    void refresh();

    void rebind(Bindable parentNode, Integer viewIndex);

    // Keeps the current parent and index from now on.
    void freeze();

    // Applies the parent's current state to this view and its children.
    void update();

    void rebuildChildren();

    void onValueChanged(ViewProperty<?, ?, ?> prop, Method setter);

    void invokeFirst();

    void invokeSecond();
}
