/*
 * Holds a path of Attributes patterns and a value for a view change, and parses changes from JSON.
 * fromJson chooses the subclass: a type string makes a BindingEntry, otherwise a PropertySpec that
 * also needs a property string. listFromJson parses the array elements in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A change for the views matched by a path: one Attributes pattern per level, from the window's
// subject down to the view.
abstract class ViewChange {
    private final List<Attributes> path;
    private final Object value;

    ViewChange(List<Attributes> path, Object value) {
        this.path = path;
        this.value = value;
    }

    List<Attributes> getPath() {
        return path;
    }

    Object getValue() {
        return value;
    }

    // A change as the dashboard and the metadata describe it: a binding names its kind.
    static ViewChange fromJson(JSONObject json) {
        List<Attributes> path = Attributes.fromJsonArray(json.getJSONArray(""));
        // opt returns null for a missing value, so a change may carry no value at all.
        Object value = json.opt("");
        String type = json.optString("", null);
        if (type != null) {
            return new BindingEntry(path, type, value);
        }
        // getString throws JSONException when the property string is absent, which fails the whole
        // listFromJson call.
        return new PropertySpec(path, json.getString(""), value);
    }

    static List<ViewChange> listFromJson(JSONArray array) {
        List<ViewChange> changes = new ArrayList<ViewChange>();
        for (int i = 0; i < array.length(); ++i) {
            changes.add(fromJson(array.getJSONObject(i)));
        }
        return changes;
    }
}
