/*
 * Setting that carries a possibly null Integer. fromJson builds it from JSON, and writeJson writes
 * it back by adding the value, or an explicit JSON null, after the fields that the base class
 * writes.
 */
package com.apptimize;

import org.json.JSONObject;

public class IntegerVariant extends Setting {

    private static final char[] KEY = {122, 95, 22, 121, 124};
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Null means there is no integer value; writeJson then writes JSONObject.NULL instead of
     * omitting the field.
     */
    private final Integer intValue;

    // Reverses the XOR masking of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= KEY[index % KEY.length];
        }
        return new String(chars).intern();
    }

    public IntegerVariant(String key, Integer value, boolean cancelsUnapplicableExperiments, RuleSet ruleSet, Tracker tracker) {
        super(key, cancelsUnapplicableExperiments, ruleSet, tracker);
        this.intValue = value;
    }

    /**
     * A value field that is missing or JSON null leaves value null. getString and getInt throw
     * JSONException on a missing key or a wrong type, and optBoolean defaults to false when its
     * key is absent.
     */
    static IntegerVariant fromJson(JSONObject json, RuleSet ruleSet, Tracker tracker) {
        Integer value = null;
        if (!json.isNull(strings[6])) {
            value = json.getInt(strings[4]);
        }
        return new IntegerVariant(
                json.getString(strings[5]),
                value,
                json.optBoolean(strings[3]),
                ruleSet,
                tracker
        );
    }

    @Override
    public Integer getIntValue() {
        return intValue;
    }

    @Override
    protected void writeJson(JSONObject json) {
        // The base fields are written first, and this subclass then adds its own entries to the
        // same object.
        super.writeJson(json);
        if (intValue != null) {
            json.put(strings[0], intValue);
        } else
            json.put(strings[1], JSONObject.NULL);
    }

    @Override
    public String getTypeName() {
        return strings[2];
    }
}
