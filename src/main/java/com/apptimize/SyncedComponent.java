/*
 * Declares a checksum and three lifecycle hooks; what start, stop and flush do is up to each
 * implementation.
 */
package com.apptimize;

// A component whose state is kept in step across processes: a checksum of its state and three hooks
// (start its event hub, stop it, log its checksum).
interface SyncedComponent {
    long computeChecksum();

    void start();

    void stop();

    void flush();
}
