/*
 * An event name with its list of action ids, parsed from JSON and walked by a FilterVisitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event that sets off the actions under it.
 */
class Trigger {
    // hidden JSON keys: event name, actions
    private static final String[] KEYS = {"", ""};

    private final String eventName;
    private final List<Action> actions;

    Trigger(String eventName, List<Action> actions) {
        this.eventName = eventName;
        // The unmodifiable wrapper stops changes through getActions, but it wraps the list that
        // was passed in rather than a copy.
        this.actions = Collections.unmodifiableList(actions);
    }

    static Trigger fromJson(JSONObject json) {
        List<Action> actions = new ArrayList<Action>();
        // A missing actions array gives an empty list. Each element must be numeric, since getLong
        // throws otherwise.
        JSONArray actionsJson = json.optJSONArray(KEYS[1]);
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                actions.add(new Action(actionsJson.getLong(i)));
            }
        }
        // The event name is null when its key is absent.
        return new Trigger(json.optString(KEYS[0], null), actions);
    }

    String getEventName() {
        return eventName;
    }

    List<Action> getActions() {
        return actions;
    }

    void accept(FilterVisitor visitor) {
        // Actions are visited in list order, and only when the visitor accepts the trigger.
        if (visitor.acceptTrigger(this)) {
            for (Action action : actions) {
                visitor.acceptAction(action);
            }
        }
    }
}
