/*
 * Formats a log line as level, tag and message joined by single spaces.
 */
package com.apptimize;

import android.util.Log;

// Receives every log line that is not quiet and copies it into the debug trace, when one is set.
class LogSink {
    static void write(String levelTag, String tag, String message, Throwable throwable) {
        // Nothing is built when no trace output is set.
        if (DebugTrace.output == null) {
            return;
        }
        // A throwable appends its stack trace on a new line.
        DebugTrace.log(levelTag + " " + tag + " " + message
                + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
    }
}
