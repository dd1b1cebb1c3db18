/*
 * Five callbacks cover connecting, disconnecting, text and binary payloads, and failures delivered
 * as exceptions.
 */
package com.apptimize;

/**
 * Receives what happens on a {@link Transport}.
 */
interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onTextMessage(String payload);

    void onBinaryMessage(byte[] payload);

    void onError(Exception error);
}
