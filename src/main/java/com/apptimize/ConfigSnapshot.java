/*
 * Holds an immutable set of variants, kept both as a map by numeric id and as an ordered list,
 * together with a version number. fromJson parses the id map, then the list, then the version, and
 * then applies override records to the map before building the snapshot. toJson writes these three
 * parts back out. Both constructors copy their inputs into unmodifiable collections, so the
 * getters return read-only views that later changes to the caller's collections do not affect.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {

	private static final String logTag = ConfigSnapshot.class.getSimpleName();
	private static final String[] jsonKeys;
	private final Map<Long, Variant> variants;
	private final List<Variant> variantList;
	private final long version;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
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
					key = 87;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	ConfigSnapshot() {
		// The no-argument constructor gives an empty snapshot with version 1.
		this.variants = Collections.unmodifiableMap(new HashMap<Long, Variant>());
		this.variantList = Collections.unmodifiableList(new ArrayList<Variant>());
		this.version = 1L;
	}

	ConfigSnapshot(Map<Long, Variant> variants, List<Variant> variantList, long version) {
		// Null collections are rejected at once; the version is accepted without any check.
		if(variants == null || variantList == null)
			throw new NullPointerException();

		this.variants = Collections.unmodifiableMap(new HashMap<Long, Variant>(variants));
		this.variantList = Collections.unmodifiableList(new ArrayList<Variant>(variantList));
		this.version = version;
	}

	public static ConfigSnapshot fromJson(JSONObject json, HostContext hostContext) {
		final Map<Long, Variant> variants = parseVariants(json, hostContext);
		final List<Variant> variantList = parseVariantList(json, hostContext);

		final long version = json.getLong(jsonKeys[5]);

		// Overrides are applied after both parses, so they are registered into the finished id
		// map; the list is never passed to them.
		parseOverrides(json, variants);

		return new ConfigSnapshot(variants, variantList, version);
	}

	private static Map<Long, Variant> parseVariants(JSONObject json, HostContext hostContext) {
		final Map<Long, Variant> variants = new HashMap<Long, Variant>();
		// An absent map section gives an empty map, whereas parseVariantList uses getJSONArray and
		// throws if its section is absent.
		if (!(json.has(jsonKeys[6]))) 
			return variants;

		final JSONObject variantsJson = json.getJSONObject(jsonKeys[9]);

		for (final Iterator<?> i = variantsJson.keys(); i.hasNext(); ) {
			final String key = (String)i.next();
			try {
				// A non-numeric key such as "abc" is reported as a JSONException that names the
				// key, instead of a NumberFormatException.
				Long.parseLong(key);
			} catch (NumberFormatException e) {
				throw new JSONException(jsonKeys[8] + key);
			}

			final Variant variant = Variant.fromJson(variantsJson.getJSONObject(key), hostContext);
			// The key and the parsed id must agree: key "42" needs a variant whose details id is
			// 42, or parsing stops.
			if (!Long.valueOf(key).equals(variant.details.getId()))
				throw new JSONException(jsonKeys[7]);

			variants.put(Long.parseLong(key), variant);
		}

		return variants;
	}

	private static List<Variant> parseVariantList(JSONObject json, HostContext hostContext) {
		final List<Variant> variantList = new ArrayList<Variant>();
		final JSONArray variantArrayJson = json.getJSONArray(jsonKeys[1]);

		for (int i = 0; i < variantArrayJson.length(); ++i) {
			Variant variant = null;

			// If Variant.fromJson throws JSONException, the same element is retried as a
			// VariantRecord through VariantFactory. An error from that retry propagates to the
			// caller.
			try {
				variant = Variant.fromJson(variantArrayJson.getJSONObject(i), hostContext);
			} catch (JSONException e) {
				// if parsing fails, fall back to building the variant from a record
				ApptimizeLogger.debug(logTag, jsonKeys[0]);
			}

			if (variant == null) {
				variant = VariantFactory.create(VariantRecord.fromJson(variantArrayJson.getJSONObject(i)));
			}

			// An element is left out of the list only when the factory returns null.
			if (variant != null) {
				variantList.add(variant);
			}
		}
		return variantList;
	}

	// Each override record must match its key; matching records are registered with the variants.
	private static void parseOverrides(JSONObject json, Map<Long, Variant> variants) {
		// optJSONObject returns null when the section is missing or is not an object, and in that
		// case there is nothing to register.
		JSONObject overridesJson = json.optJSONObject(jsonKeys[10]);

		if (overridesJson == null) {
			return;
		}

		for (Iterator<?> i = overridesJson.keys(); i.hasNext(); ) {
			final String key = (String) i.next();
			final VariantRecord vr = VariantRecord.fromJson(overridesJson.getJSONObject(key));

			// Each record's own key must equal the key it is stored under; one mismatch aborts the
			// whole parse.
			if (!key.equals(vr.key)) {
				throw new JSONException(jsonKeys[11]);
			}

			VariantFactory.register(vr, variants);
		}
	}

	public synchronized JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(jsonKeys[2], variantsToJson());
		json.put(jsonKeys[4], variantListToJson());
		json.put(jsonKeys[3], version);
		return json;
	}

	private synchronized JSONObject variantsToJson() {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<Long, Variant> entry : variants.entrySet()) {
			// Long ids are written as decimal strings, the form that parseVariants accepts through
			// Long.parseLong.
			jsonObject.put(String.valueOf(entry.getKey()), entry.getValue().writeJson());
		}
		return jsonObject;
	}

	private synchronized JSONArray variantListToJson() {
		JSONArray jsonArray = new JSONArray();
		for (Variant v : variantList) {
			jsonArray.put(v.writeJson());
		}
		return jsonArray;
	}

	public Map<Long, Variant> getVariants() {
		return variants;
	}

	public List<Variant> getVariantList() {
		return variantList;
	}

	public long getVersion() {
		return version;
	}

}
