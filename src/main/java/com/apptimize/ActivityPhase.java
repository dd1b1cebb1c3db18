/*
 * The last phase that ActivityLifecycleTracker reported to its listeners.
 */
package com.apptimize;

// What ActivityLifecycleTracker last told its listeners.
enum ActivityPhase {
    INITIAL,
    BACKGROUND,
    FIRST_RESUMED,
    RESUMED
}
