/*
 * Three values; what each one does is decided by the dispatcher that reads it.
 */
package com.apptimize;

// How TaskDispatcher.dispatch runs a task.
enum DispatchMode {
    SYNC,
    ASYNC,
    MAIN_THREAD
}
