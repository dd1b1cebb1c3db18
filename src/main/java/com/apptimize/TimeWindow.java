/*
 * Pairs a mutable start and end time with the ReflectiveHookManager it belongs to.
 */
package com.apptimize;

class TimeWindow {

    final ReflectiveHookManager outer;
    long windowStart;
    long windowEnd;

    TimeWindow(ReflectiveHookManager outer, long windowStart, long windowEnd) {
        this.outer = outer;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

}
