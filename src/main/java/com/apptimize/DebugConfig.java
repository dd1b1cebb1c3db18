/*
 * Static switches with no initializer, so each boolean starts false and defaultValue starts null
 * until other code assigns them; classes such as DebugFileLog read them before doing any debug
 * work.
 */
package com.apptimize;

// Debug switches, off on the normal path.
public class DebugConfig {
    static boolean checkThreads;
    static boolean debugMode;
    static boolean disableArtHooks;
    static boolean enabled;
    static boolean loggingEnabled;
    static boolean strict;
    static boolean useDeviceDirectory;
    static boolean verboseHooks;
    static boolean verifySetters;
    // Server URL used when the properties name none.
    public static String defaultValue;
}
