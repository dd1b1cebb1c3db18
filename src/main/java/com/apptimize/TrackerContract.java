/*
 * Lets callers register listeners and ask whether the app is in the foreground.
 */
package com.apptimize;

// ForegroundTracker: tells its listeners when the app's activities start and stop.
interface TrackerContract {
    void addListener(TrackerListener listener);

    boolean isForeground();
}
