/*
 * Models a setting whose value is a nullable Boolean and converts it to and from a JSONObject,
 * using field names built once in the static initializer. fromJson reads the key, the value and a
 * reference flag and hands the rule set and tracker to the Setting base. writeJson writes the base
 * fields first, then the value, or JSON null when the value is absent.
 */
package com.apptimize;

import org.json.JSONObject;

public class BooleanSetting extends Setting {
	private final Boolean value;
	private static final String[] jsonKeys;

	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// The static block decodes every name before any fromJson, writeJson or getTypeName
			// call can index jsonKeys.
			decoded[i] = decode(encoded[i]);
		}
		jsonKeys = decoded;
	}

	// XOR-decodes an obfuscated string with a rolling five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0)
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

    public BooleanSetting(final String key, final Boolean value, final boolean metReference, RuleSet rules, Tracker tracker) {
        super(key, metReference, rules, tracker);
        this.value = value;
    }

	static BooleanSetting fromJson(JSONObject json, RuleSet rules, Tracker tracker) {
		Boolean val;
		// A JSON null leaves val null, so getValue can return null rather than a default of false.
		if (json.isNull(jsonKeys[4]))
			val = null;
		else
			val = json.getBoolean(jsonKeys[2]);

		// getString throws JSONException when the key is missing, while optBoolean falls back to
		// false.
		return new BooleanSetting(json.getString(jsonKeys[3]), val, json.optBoolean(jsonKeys[5]), rules, tracker);
	}

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
	protected void writeJson(JSONObject json) {
		super.writeJson(json);
		if(value != null){
			json.put(jsonKeys[1], value);
		} else {
			json.put(jsonKeys[0], JSONObject.NULL);
		}

	}

	@Override
	public String getTypeName() {
		return jsonKeys[6];
	}

}
