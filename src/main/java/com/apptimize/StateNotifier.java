/*
 * When run, writes one debug trace line: the session id followed by the holder's enabled flag,
 * timestamp, user id, sample rate, debug mode and verbose setting, separated by single spaces and
 * read through SessionStateHolder's static accessors.
 */
package com.apptimize;

// Once both the session config and the user are set, writes the session's state to the debug trace.
class StateNotifier extends Task {
    final SessionStateHolder holder;
    final String sessionId;

    StateNotifier(SessionStateHolder holder, String sessionId) {
        this.holder = holder;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        DebugTrace.log(sessionId + " " + SessionStateHolder.isEnabled(holder)
                + " " + SessionStateHolder.getTimestamp(holder)
                + " " + SessionStateHolder.getUserId(holder)
                + " " + SessionStateHolder.getSampleRate(holder)
                + " " + SessionStateHolder.getDebugMode(holder)
                + " " + SessionStateHolder.getVerbose(holder));
    }
}
