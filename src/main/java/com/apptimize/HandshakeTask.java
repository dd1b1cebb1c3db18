/*
 * The only error path: any exception from the handshake is reported first, then the socket is
 * closed, then the link is reported down, in that order.
 */
package com.apptimize;

/**
 * Runs a {@link WebSocketTransport}'s handshake and then its frame loop on a worker thread.
 * A failure is reported, the socket closed and the link reported as down.
 */
class HandshakeTask extends Task {
    final WebSocketTransport transport;

    HandshakeTask(WebSocketTransport transport) {
        this.transport = transport;
    }

    @Override
    public void run() {
        try {
            transport.doHandshake();
        } catch (Exception e) {
            ConnectionListener callback = transport.getCallback();
            callback.onError(e);
            transport.disconnect();
            callback.onDisconnected();
        }
    }
}
