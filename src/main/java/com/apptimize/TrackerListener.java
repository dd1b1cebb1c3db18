/*
 * onStarted receives the started activity; onStopped gets no activity.
 */
package com.apptimize;

import android.app.Activity;

// Listener of ForegroundTracker.
interface TrackerListener {
    void onStarted(Activity activity);

    void onStopped();
}
