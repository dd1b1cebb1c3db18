package com.apptimize;

// How TaskDispatcher.dispatch runs a task.
enum DispatchMode {
    SYNC,
    ASYNC,
    MAIN_THREAD;

    // SessionStateHolder's names for the first two modes.
    static final DispatchMode PRIMARY = SYNC;
    static final DispatchMode SECONDARY = ASYNC;
}
