package com.apptimize;

// qx's state.
enum TrackerState {
    STARTED,
    STOPPING,
    STOPPED
}
