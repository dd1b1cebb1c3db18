/*
 * Contract for items that can be written as JSON, refreshed with a flag, and collected into a
 * shared set of bindables.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface Bindable {

    JSONObject toJson();

    void refresh(boolean newValue, Set<Bindable> bindables);

    List<Attributes> getAttributes();

    public RuleMatcher getVariant();

    void collectInto(Set<Bindable> bindables);
}
