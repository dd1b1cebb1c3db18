package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple class that wraps an unmodifiable map of key-value pairs (String and
 * Object).
 */
public class Attributes implements Serializable {
    private final Map<String, Object> values;

    /**
     * Creates an Attributes object from the keys and values of the given JSON object.
     */
    public Attributes(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        for (Iterator<?> iter = json.keys(); iter.hasNext();) {
            String key = (String) iter.next();
            if (key != null) {
                map.put(key, JsonMaps.normalize(json.get(key)));
            }
        }

        MemberCache.applyTransform(map);

        this.values = Collections.unmodifiableMap(map);
    }

    /**
     * Creates an Attributes object from the provided map.
     */
    public Attributes(Map<String, Object> map) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /**
     * Converts and returns the Attributes object to a JSONObject.
     */
    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * Returns how many of this Attributes' key/values match the specified
     * Attributes, or -1 if any of them does not match.
     *
     * The Resolver is consulted if one of the keys is not present in the other
     * Attributes.
     */
    public int countMatching(Attributes other, Resolver resolver) {
        int matched = 0;
        for (String key : values.keySet()) {
            Object resolvedValue;
            if (other.values.containsKey(key)) {
                resolvedValue = other.values.get(key);
            } else {
                resolvedValue = resolver.resolve(key);
            }

            if (DeepEquality.deepEquals(this.values.get(key), resolvedValue)) {
                matched++;
            } else {
                return -1;
            }
        }

        return matched;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Attributes)) {
            return false;
        } else {
            Attributes attrObj = (Attributes) o;
            return values.equals(attrObj.values);
        }
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * Creates a list of Attributes objects, one for each object in the array.
     */
    public static List<Attributes> fromJsonArray(JSONArray json) {
        List<Attributes> ret = new ArrayList<Attributes>();
        for (int i = 0; i < json.length(); ++i) {
            JSONObject val = json.getJSONObject(i);
            ret.add(new Attributes(val));
        }
        return ret;
    }

    /**
     * Converts a List of Attributes objects to a JSONArray.
     */
    public static JSONArray toJsonArray(List<Attributes> values) {
        JSONArray result = new JSONArray();
        for (Attributes value : values) {
            result.put(value.toJson());
        }
        return result;
    }
}
