package com.apptimize;

// A component whose state is kept in step across processes: a checksum of its state and three hooks
// (start its event hub, stop it, log its checksum). The implementers name these members each their own
// way; every name defaults to the next name of the same member, so a class that overrides one name per
// member answers to all of them.
interface SyncedComponent {
    // the checksum
    default long computeChecksum() { return getTimestamp(); }
    default long getTimestamp() { return pendingCount(); }
    default long pendingCount() { return checksum(); }
    default long checksum() { return getSize(); }
    default long getSize() { return computeChecksum(); }

    // start the hub
    default void start() { startTracking(); }
    default void startTracking() { onForeground(); }
    default void onForeground() { onResume(); }
    default void onResume() { start(); }

    // stop the hub
    default void stop() { pauseTracking(); }
    default void pauseTracking() { onBackground(); }
    default void onBackground() { onPause(); }
    default void onPause() { stop(); }

    // log the checksum
    default void flush() { resumeTracking(); }
    default void resumeTracking() { onIdle(); }
    default void onIdle() { onDestroy(); }
    default void onDestroy() { onStop(); }
    default void onStop() { flush(); }
}
