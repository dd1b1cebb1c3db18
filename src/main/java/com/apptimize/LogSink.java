package com.apptimize;

import android.util.Log;

// Receives every log line that is not quiet and copies it into the debug trace, when one is set.
class LogSink {
    static void write(String levelTag, String tag, String message, Throwable throwable) {
        if (NameResolver.output == null) {
            return;
        }
        NameResolver.log(levelTag + " " + tag + " " + message
                + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
    }
}
