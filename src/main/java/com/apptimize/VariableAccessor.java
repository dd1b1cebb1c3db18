/*
 * Static pass-throughs that let package code read a variable's default value, name and type fields
 * directly.
 */
package com.apptimize;

// Package access to a dynamic variable's parts (ApptimizeCore, ServerCommandHandler).
final class VariableAccessor {
    private VariableAccessor() {
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    /**
     * Returns the name field, so a variable's key and name are always the same string.
     */
    static String getKey(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    // The string a variant's value must carry besides its type; nothing in the SDK names one.
    static String getExpectedString(ApptimizeVar<?> variable) {
        // Always returns null.
        return null;
    }
}
