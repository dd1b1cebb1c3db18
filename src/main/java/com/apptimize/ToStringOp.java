/*
 * Converts between JSON strings and CharSequence properties. The forward direction returns the
 * same String, since a String is already a CharSequence.
 */
package com.apptimize;

// A JSON string to a CharSequence property value and back.
class ToStringOp implements Converter<String, CharSequence> {
    @Override
    public CharSequence convert(String source) {
        return source;
    }

    @Override
    public String reverse(CharSequence target) {
        // Null maps to null; any other CharSequence becomes its toString value.
        return target == null ? null : target.toString();
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
