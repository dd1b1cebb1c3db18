/*
 * ActivityLifecycleTracker's state between resumes, with a pending stop that a timer can complete.
 */
package com.apptimize;

// ActivityLifecycleTracker's state between resumes and the stop timer.
enum AppStateEnum {
    INITIAL,
    STOP_PENDING,
    STOPPED,
    RESUMED
}
