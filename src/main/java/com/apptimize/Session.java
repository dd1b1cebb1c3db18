/*
 * Holds a finish hook with an empty body; the private constructor keeps the class from being
 * instantiated.
 */
package com.apptimize;

/**
 * Called by {@link ServerCommandHandler} when the dashboard ends the queued phase of its event
 * stream; there is nothing to release.
 */
final class Session {
    private Session() {
    }

    static void finish() {
    }
}
