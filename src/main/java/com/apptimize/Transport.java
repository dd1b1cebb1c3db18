/*
 * The connection-level operations of a link. send declares IOException, while enqueueWrite does
 * not.
 */
package com.apptimize;

import java.io.IOException;

/**
 * A message link to the dashboard (the WebSocket client is the one implementation).
 */
interface Transport {
    ConnectionListener getCallback();

    void connect();

    void disconnect();

    void send(byte[] data) throws IOException;

    void enqueueWrite(byte[] data);
}
