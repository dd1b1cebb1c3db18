/*
 * A Setting whose value is a method name; it is parsed from JSON and written back to JSON next to
 * the base Setting fields.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The variant of a code-block test: names the test method to run.
 */
public class TestMethodSpec extends Setting {
    // hidden JSON keys: method name, key, flag; hidden type name
    private static final String[] KEYS = {"", "", ""};
    private static final String TYPE_NAME = "";

    private final String methodName;

    public TestMethodSpec(String methodName, String key, boolean cancelsUnapplicableExperiments, RuleSet ruleSet, Tracker tracker) {
        super(key, cancelsUnapplicableExperiments, ruleSet, tracker);
        this.methodName = methodName;
    }

    static TestMethodSpec fromJson(JSONObject json, RuleSet ruleSet, Tracker tracker) {
        // isNull is true both for an absent key and for JSON null, so either one gives a null
        // name. The key uses getString and throws when missing, and optBoolean makes the flag
        // false when absent.
        String methodName = json.isNull(KEYS[0]) ? null : json.getString(KEYS[0]);
        return new TestMethodSpec(methodName, json.getString(KEYS[1]), json.optBoolean(KEYS[2]), ruleSet, tracker);
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public Object getValue() {
        // The setting's value is the method name itself, which may be null.
        return methodName;
    }

    @Override
    protected void writeJson(JSONObject json) {
        super.writeJson(json);
        // A null name is written as JSONObject.NULL, so the key is still present and fromJson
        // reads it back as null.
        json.put(KEYS[0], methodName != null ? methodName : JSONObject.NULL);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
}
