/*
 * start calls the connection's onOpen, and stop cancels and clears the connection's reconnect
 * Timer.
 */
package com.apptimize;

import java.util.Timer;

/**
 * The task an {@link ApptimizeConnection} hands its host's task scheduler: started, it opens the
 * link; stopped, it cancels a pending reconnect.
 */
class ReconnectTask implements EventCallback {
    final ApptimizeConnection connection;

    ReconnectTask(ApptimizeConnection connection) {
        this.connection = connection;
    }

    @Override
    public void start() {
        connection.onOpen();
    }

    @Override
    public void stop() {
        // Synchronizing on the connection makes the check, the cancel and the clearing of
        // reconnectTimer one step for any other code that locks the connection; calling stop with
        // no timer does nothing.
        synchronized (connection) {
            Timer timer = connection.reconnectTimer;
            if (timer != null) {
                timer.cancel();
                connection.reconnectTimer = null;
            }
        }
    }
}
