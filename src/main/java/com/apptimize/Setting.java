/*
 * Base type of server-assigned variable values. It keeps the key, the cancel flag, a rule set and
 * a tracker, and writes the shared JSON fields that parse reads back. parse picks the subclass
 * from the stored type name; each subclass adds its own value in writeJson and names its type in
 * getTypeName. getValue falls back to getIntValue, which returns null here, so a subclass that
 * overrides neither always counts as using the default.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable value assigned by the server; subclasses hold the typed value.
 */
public abstract class Setting {
    // hidden JSON keys: key, flag, type name
    private static final String[] KEYS = {"", "", ""};
    // hidden type names: integer, boolean, string, code block
    private static final String[] TYPES = {"", "", "", ""};

    private final String key;
    private final boolean cancelsUnapplicableExperiments;
    private final RuleSet ruleSet;
    private final Tracker tracker;

    protected Setting(String key, boolean cancelsUnapplicableExperiments, RuleSet ruleSet, Tracker tracker) {
        this.key = key;
        this.cancelsUnapplicableExperiments = cancelsUnapplicableExperiments;
        this.ruleSet = ruleSet;
        this.tracker = tracker;
    }

    /** Reads a value written by {@link #getValues()}, choosing the kind by its type name. */
    static Setting parse(JSONObject json, HostContext env) {
        // The rule set is read from the same object before the kind is known, so every subclass
        // receives it; parse always passes a null tracker.
        RuleSet rules = RuleSet.fromJson(json, env);
        String type = json.getString(KEYS[2]);
        if (type.equals(TYPES[0])) {
            return IntegerVariant.fromJson(json, rules, null);
        }
        if (type.equals(TYPES[1])) {
            return BooleanSetting.fromJson(json, rules, null);
        }
        if (type.equals(TYPES[2])) {
            return StringExperimentValue.fromJson(json, rules, null);
        }
        if (type.equals(TYPES[3])) {
            return TestMethodSpec.fromJson(json, rules, null);
        }
        // An unknown type name throws JSONException with the name as its message;
        // SettingsModel.fromJson does not catch it, so one bad entry fails the whole list.
        throw new JSONException(type);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return getIntValue();
    }

    public Integer getIntValue() {
        return null;
    }

    public String getType() {
        return getTypeName();
    }

    /** A value without content means the caller's default applies. */
    public boolean usesDefault() {
        return getValue() == null;
    }

    RuleSet getRuleSet() {
        return ruleSet;
    }

    public JSONObject getValues() {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    protected void writeJson(JSONObject json) {
        json.put(KEYS[0], key);
        json.put(KEYS[1], cancelsUnapplicableExperiments);
        json.put(KEYS[2], getTypeName());
        // Rule fields are written into the same flat object, and only when a rule set exists;
        // RuleSet.fromJson reads them back in parse.
        if (ruleSet != null) {
            ruleSet.toJson(json);
        }
    }

    public abstract String getTypeName();
}
