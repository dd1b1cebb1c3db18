/*
 * Routes the SDK's log calls through one gate: outside debug mode, only the fixed-tag methods log,
 * and they use a label from the table instead of the caller's tag. Each public method only picks a
 * level and two flags, fixed tag and quiet, and passes them to logMessage or
 * logMessageWithThrowable. Those write to LogSink unless quiet, then to the Android log when debug
 * mode is on or the level passes the threshold, adding a per-level prefix from the table. The
 * table is decoded once when the class loads, and setLogLevel changes the threshold for all later
 * calls.
 */
package com.apptimize;

import android.util.Log;

import com.apptimize.ApptimizeOptions.LogLevel;

public class ApptimizeLogger {

    public static boolean enabled;
    /**
     * The threshold for the Android log, consulted only outside debug mode, since debug mode lets
     * every level through.
     */
    private static LogLevel logLevel = LogLevel.VERBOSE;

    public static void setLogLevel(LogLevel logLevel) {
        ApptimizeLogger.logLevel = logLevel;
    }

    /**
     * Rebuilds the chain as plain Throwables, recursing to the deepest cause first so each copy
     * can be built around its already trimmed cause. The message is kept, while the class and
     * every frame but the top one are dropped. A chain of three exceptions with 40 frames each
     * becomes three Throwables with one frame each. Null gives null, which ends the recursion.
     */
    private static Throwable trimThrowable(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable newCause;
        newCause = trimThrowable(t.getCause());

        Throwable result = new Throwable(t.getMessage(), newCause);
        StackTraceElement[] trimmedStackTrace;
        // Keep only the top frame of the original stack trace.
        if (t.getStackTrace().length == 0) {
            trimmedStackTrace = new StackTraceElement[0];
        } else {
            trimmedStackTrace = new StackTraceElement[]{t.getStackTrace()[0]};
        }
        result.setStackTrace(trimmedStackTrace);
        return result;
    }

    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    // Stored XOR-encoded and decoded when the class loads.
    private static final String[] labels = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Character i is combined with the key chosen by i % 5, so the sixth character reuses the
     * first one's key. Interning makes equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The plain methods log only in debug mode, because logMessage returns at once when neither
     * debug mode nor a fixed tag applies.
     */
    public static void debug(String tag, String message) {
        logMessage(LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debugThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    public static void error(String tag, String message) {
        logMessage(LogLevel.ERROR, false, false, tag, message);
    }

    public static void errorThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.ERROR, false, false, tag, message, throwable);
    }

    public static void info(String tag, String message) {
        logMessage(LogLevel.INFO, false, false, tag, message);
    }

    public static void infoThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.INFO, false, false, tag, message, throwable);
    }

    public static void verbose(String tag, String message) {
        logMessage(LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        logMessage(LogLevel.WARNING, false, false, tag, message);
    }

    public static void warningThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.WARNING, false, false, tag, message, throwable);
    }

    public static void verboseThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.VERBOSE, false, false, tag, message, throwable);
    }

    /**
     * QUIET and RESTART go to LogSink like any level, and reach the Android log only if
     * LogLevelOrdinalMap maps them into one to five.
     */
    public static void quiet(String tag, String message) {
        logMessage(LogLevel.QUIET, false, false, tag, message);
    }

    public static void restart(String tag, String message) {
        logMessage(LogLevel.RESTART, false, false, tag, message);
    }

    /*
     * Fixed logging methods are just like regular methods except that, outside
     * debug mode, the passed in tag is replaced by a fixed one. Outside debug
     * mode only the fixed variants log at all.
     */
    public static void debugFixedTag(String tag, String message) {
        logMessage(LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorFixedTag(String tag, String message) {
        logMessage(LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorFixedTagThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.ERROR, true, false, tag, message, throwable);
    }

    public static void infoFixedTag(String tag, String message) {
        logMessage(LogLevel.INFO, true, false, tag, message);
    }

    public static void infoFixedTagThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.INFO, true, false, tag, message, throwable);
    }

    public static void verboseFixedTag(String tag, String message) {
        logMessage(LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningFixedTag(String tag, String message) {
        logMessage(LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningFixedTagThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /*
     * Quiet logging methods are like regular methods except that they never
     * pass the message to LogSink; they only write to the Android log.
     */
    public static void debugQuiet(String tag, String message) {
        logMessage(LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    public static void errorQuiet(String tag, String message) {
        logMessage(LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.ERROR, false, true, tag, message, throwable);
    }

    public static void infoQuiet(String tag, String message) {
        logMessage(LogLevel.INFO, false, true, tag, message);
    }

    public static void infoQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.INFO, false, true, tag, message, throwable);
    }

    public static void warningQuiet(String tag, String message) {
        logMessage(LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.WARNING, false, true, tag, message, throwable);
    }

    /*
     * Fixed quiet logging methods combine both: a fixed tag outside debug
     * mode, and no forwarding to LogSink.
     */
    public static void debugFixedQuiet(String tag, String message) {
        logMessage(LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorFixedQuiet(String tag, String message) {
        logMessage(LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorFixedQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.ERROR, true, true, tag, message, throwable);
    }

    public static void infoFixedQuiet(String tag, String message) {
        logMessage(LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseFixedQuiet(String tag, String message) {
        logMessage(LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningFixedQuiet(String tag, String message) {
        logMessage(LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningFixedQuietThrowable(String tag, String message, Throwable throwable) {
        logMessageWithThrowable(LogLevel.WARNING, true, true, tag, message, throwable);
    }

    private static void logMessage(LogLevel level, boolean fixedTag, boolean quiet, String tag, String message) {
        String label;
        // Outside debug mode, a call without a fixed tag writes nowhere, not even to LogSink.
        if (!DebugConfig.debugMode && !fixedTag) {
            return;
        } else if (DebugConfig.debugMode) {
            label = tag;
        } else {
            // Outside debug mode every fixed-tag message shares this label, so the caller's tag is
            // never written.
            label = labels[3];
        }

        // Log to LogSink unless quiet
        if (!quiet) {
            LogSink.write(level.getTag(), label, message, null);
        }

        // But only log to Android if the level is appropriate.
        if (DebugConfig.debugMode || logLevel.ordinal() <= level.ordinal()) {
            // LogLevelOrdinalMap turns the enum position into a case number; a value outside one
            // to five matches no case and writes nothing to Android.
            switch (LogLevelOrdinalMap.ordinals[level.ordinal()]) {
                case 1:
                    Log.v(label, labels[0]+message);
                    break;
                case 2:
                    Log.d(label, labels[5]+message);
                    break;
                case 3:
                    Log.i(label, labels[1]+message);
                    break;
                case 4:
                    Log.w(label, labels[4]+message);
                    break;
                case 5:
                    Log.e(label, labels[2]+message);
                    break;
            }
        }
    }

    private static void logMessageWithThrowable(LogLevel level, boolean fixedTag, boolean quiet, String tag, String message, Throwable throwable) {
        String label;
        if (!DebugConfig.debugMode && !fixedTag) {
            return;
        } else if (DebugConfig.debugMode) {
            label = tag;
        } else {
            // This path takes its fixed label from index 7, not the index 3 used by logMessage.
            label = labels[7];
        }
        // Trimmed only outside debug mode and only while MethodHooks is dispatching; a null
        // throwable stays null.
        if (((MethodHooks.isDispatching()) && !DebugConfig.debugMode)) {
            throwable = trimThrowable(throwable);
        }

        // Log to LogSink unless quiet
        if (!quiet) {
            // When the throwable was trimmed, LogSink and the Android log both receive the trimmed
            // copy, never the original.
            LogSink.write(level.getTag(), label, message, throwable);
        }

        // But only log to Android if the level is appropriate.
        if (DebugConfig.debugMode || logLevel.ordinal() <= level.ordinal()) {
            switch (LogLevelOrdinalMap.ordinals[level.ordinal()]) {
                case 1:
                    Log.v(label, labels[9]+message, throwable);
                    break;
                case 2:
                    Log.d(label, labels[8]+message, throwable);
                    break;
                case 3:
                    Log.i(label, labels[11]+message, throwable);
                    break;
                case 4:
                    Log.w(label, labels[10]+message, throwable);
                    break;
                case 5:
                    Log.e(label, labels[6]+message, throwable);
                    break;
            }
        }
    }
}
