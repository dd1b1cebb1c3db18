/*
 * Maps each LogLevel ordinal to a fixed code, from 1 for VERBOSE to 5 for ERROR; unlisted levels
 * keep 0. Each lookup catches NoSuchFieldError, so a constant missing at run time leaves only its
 * own entry unset.
 */
package com.apptimize;

class LogLevelOrdinalMap {
    static final int[] ordinals = new int[ApptimizeOptions.LogLevel.values().length];
    static {
        try {
            ordinals[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinals[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
