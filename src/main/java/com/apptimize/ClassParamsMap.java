/*
 * Map of parameters that describe a class. The class name goes under a key the caller gives. The
 * parent activity class name and the page adapter position go under two fixed keys, and each is
 * added only when it is non-null. The constructor fills the map, so every instance is complete
 * once built, and the same values stay readable as fields.
 */
package com.apptimize;

import java.util.HashMap;

final class ClassParamsMap extends HashMap<String, Object> {
    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    ClassParamsMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // classValue must be non-null, because getName is called on it in every case; a null
        // throws NullPointerException.
        put(this.classKey, this.classValue.getName());
        if (this.parentActivityClass != null) {
            put(keys[0], this.parentActivityClass.getName());
        }
        if (this.pageAdapterPosition != null) {
            put(keys[1], this.pageAdapterPosition);
        }
    }

    // Decodes the XOR-masked key strings.
    static {
        final String[] encoded = {"", ""};
        final String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int i;
                switch (j % 5) {
                case 0: i = 100; break;
                case 1: i = 117; break;
                case 2: i = 53; break;
                case 3: i = 112; break;
                default: i = 38;
                }
                chars[j] ^= ((char) i);
            }
            decoded[n] = (new String(chars)).intern();
        }
        // keys is set during class initialization, before any constructor can run, so the lookups
        // of keys[0] and keys[1] always see the filled array.
        keys = decoded;
    }

    private static final String[] keys;

}
