/*
 * Static helpers that build variable keys and log text.
 */
package com.apptimize;

/**
 * Name helper for variable keys and log messages.
 */
final class StringFormatter {
    static boolean debugEnabled;

    /** Joins a prefix, an optional qualifier and a name into one key. */
    static String compose(String prefix, Object qualifier, String name) {
        // Appends prefix, qualifier and name in that order with no separator, skipping each one
        // that is null; for example ("a", 3, "b") gives "a3b".
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        if (qualifier != null) {
            builder.append(qualifier);
        }
        if (name != null) {
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * String.valueOf turns a null name into the text "null" instead of throwing.
     */
    static String describe(String name) {
        return String.valueOf(name);
    }
}
