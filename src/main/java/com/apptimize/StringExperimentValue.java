/*
 * A Setting whose value is a string. fromJson reads the value as null when the key is absent or
 * holds JSON null, and reads the flag with optBoolean, so a missing flag is false. writeJson
 * writes JSONObject.NULL for a null value, so the key is always present and reads back as null.
 * Because getValue returns the string, usesDefault is true only when the value is null.
 */
package com.apptimize;

import org.json.JSONObject;

public class StringExperimentValue extends Setting {
    // hidden JSON keys: value, key, flag; hidden type name
    private static final String[] KEYS = {"", "", ""};
    private static final String TYPE_NAME = "";

    private final String value;

    public StringExperimentValue(String key, String value, boolean cancelsUnapplicableExperiments, RuleSet ruleSet, Tracker tracker) {
        super(key, cancelsUnapplicableExperiments, ruleSet, tracker);
        this.value = value;
    }

    static StringExperimentValue fromJson(JSONObject json, RuleSet ruleSet, Tracker tracker) {
        String value = json.isNull(KEYS[0]) ? null : json.getString(KEYS[0]);
        return new StringExperimentValue(json.getString(KEYS[1]), value, json.optBoolean(KEYS[2]), ruleSet, tracker);
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    protected void writeJson(JSONObject json) {
        super.writeJson(json);
        json.put(KEYS[0], value != null ? value : JSONObject.NULL);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
}
