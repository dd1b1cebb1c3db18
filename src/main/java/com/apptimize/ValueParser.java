/*
 * Tries a whole-number parse first and then a decimal one, returning the text itself when both
 * fail: "3" gives Long 3, "3.5" gives Double 3.5.
 */
package com.apptimize;

/**
 * Reads a number from its text; other text stays as it is.
 */
final class ValueParser {
    private ValueParser() {
    }

    static Object parse(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
