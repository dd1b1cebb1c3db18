/*
 * Describes a typed dynamic variable and registers each instance as soon as it is made. The
 * constructor is package-private, so the static factories are the public way in, and every factory
 * call both builds and registers a new instance.
 */
package com.apptimize;

/**
 * A dynamic variable: its name, the value used when no variant sets it, and the
 * type name a variant's value must carry for it. Read it with ApptimizeCore.getVariableValue.
 */
public final class ApptimizeVar<T> {
    final String name;
    final T defaultValue;
    final String type;

    ApptimizeVar(String name, T defaultValue, String type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    // Type names are hidden strings, as the values' own (Setting.getTypeName).
    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return declare(new ApptimizeVar<String>(name, defaultValue, ""));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return declare(new ApptimizeVar<Integer>(name, defaultValue, ""));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return declare(new ApptimizeVar<Boolean>(name, defaultValue, ""));
    }

    // A declared variable is listed for the dashboard.
    private static <T> ApptimizeVar<T> declare(ApptimizeVar<T> variable) {
        // Runs on every factory call with a fresh instance, so a name declared twice reaches the
        // registry twice.
        VariableRegistry.register(variable);
        return variable;
    }
}
