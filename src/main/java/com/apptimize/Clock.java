/*
 * Exposes wall-clock time and monotonic time since boot as instance methods.
 */
package com.apptimize;

import android.os.SystemClock;

public class Clock {

    public long wallClockMillis() {
        return System.currentTimeMillis();
    }

    public long elapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }
}
