package com.apptimize;

/**
 * Called by {@link ServerCommandHandler} when the dashboard ends the queued phase of its event
 * stream. Nothing in the tree says what else that phase holds, so there is nothing to release.
 */
final class Session {
    private Session() {
    }

    static void finish() {
    }
}
