/*
 * Converts org.json trees into nested HashMaps and ArrayLists and back again, recursing through
 * every level. normalize and wrap are the two dispatchers: normalize turns JSON containers into
 * Java ones and JSONObject.NULL into null, and wrap reverses this, turning maps, lists and null
 * back into JSON values. The toJson overloads are chosen by argument type, so a JSONArray yields a
 * List, while a Map or a List yields a JSONObject or a JSONArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Converts between JSON values and plain Java maps and lists.
class JsonMaps {

    // JSON objects become maps, arrays lists and JSON null becomes null.
    static Object normalize(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toJson((JSONArray) value);
        }
        // JSONObject.NULL is a single sentinel object, so it is compared by identity; strings,
        // numbers and booleans pass through unchanged.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is normalized recursively, so nested objects become nested maps.
            map.put(key, normalize(json.get(key)));
        }
        return (Map<K, V>) map;
    }

    // The plain list form of a JSON array.
    static List<Object> toJson(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(normalize(array.get(i)));
        }
        return list;
    }

    static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are converted with String.valueOf, so an entry keyed by the number 1 gets the
            // JSON key "1".
            json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJson(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(wrap(value));
        }
        return array;
    }

    private static Object wrap(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJson((List<?>) value);
        }
        // Java null becomes JSONObject.NULL so the entry is kept in the JSON rather than removed
        // by put.
        return value == null ? JSONObject.NULL : value;
    }

    // The entries of the object under key whose values are of the given type.
    static <V> Map<String, V> filterByKeyType(String key, JSONObject json, Class<V> type) throws JSONException {
        Map<String, V> result = new HashMap<String, V>();
        JSONObject object = json.optJSONObject(key);
        if (object == null) {
            // A missing key, or a key whose value is not an object, gives an empty map rather than
            // null.
            return result;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Object value = object.get(name);
            // The JSON parser yields Integer for small whole numbers, so these are widened when
            // Long is wanted; a parsed 5 is kept as 5L instead of being skipped.
            if (type == Long.class && value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            // Values of any other type are dropped without a message.
            if (type.isInstance(value)) {
                result.put(name, type.cast(value));
            }
        }
        return result;
    }
}
