/*
 * In declaration order, and so in ordinal order, STOPPING sits between STARTED and STOPPED.
 */
package com.apptimize;

// ForegroundTracker's state.
enum TrackerState {
    STARTED,
    STOPPING,
    STOPPED
}
