/*
 * Memoizes Attributes objects built from a value class, an attribute name and an id, keyed by
 * CacheKey in one shared bounded cache. It also rewrites a map entry by parsing a string field
 * with ValueParser. Its message strings are decoded in place by a static initializer when the
 * class loads.
 */
package com.apptimize;

import java.util.Map;

public class MemberCache {
    public static Attributes lookup(Class valueClass, final String attribute, Integer id) {
        // Both the class and the attribute must be non-null, or the lookup throws before touching
        // the cache.
        if (valueClass == null) throw new IllegalArgumentException(messages[0]);
        if (attribute == null) throw new IllegalArgumentException(messages[1]);
        CacheKey key = new CacheKey(valueClass, attribute, id);
        Attributes ret = cache.get(key);
        // On a miss, a new Attributes is built and stored, so later lookups with an equal key get
        // that same instance back.
        if (ret == null) {
            ret = new Attributes(new ClassParamsMap(attribute, valueClass, null, id));
            cache.put(key, ret);
        }
        return ret;
    }

    /**
     * Created with a capacity of 10000 entries and shared by all lookups.
     */
    static private final BoundedCache<CacheKey, Attributes> cache = new BoundedCache<CacheKey, Attributes>(10000);

    static void applyTransform(Map<String, Object> map) {
        Object val = map.get(messages[3]);
        // Only a string value is parsed; any other value, or a missing key, leaves the map
        // unchanged.
        if (val instanceof String) {
            map.put(messages[2], ValueParser.parse((String)val));
        }
    }

    private static final String[] messages = {
"",
"",
"",
"",
    };
    static { decode(messages); }

    /**
     * Returns a decoded string for the given string
     * @param encoded - the string to decode
     * @return the decoded string
     */
    private static String decode(String encoded) {
        // Each char is XORed with one of five values chosen by its index modulo 5, so applying the
        // method twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes the decoded strings share the JVM's pooled instances.
        return new String(chars).intern();
    }

    /**
     * Decode and intern every string in an array
     * @param array - the array to decode
     */
    private static void decode(String[] array) {
        // Replaces each element in place, so the array holds decoded strings once the class is
        // initialized.
        for (int i = 0; i < array.length; i++) {
            array[i] = decode(array[i]);
        }
    }
}
