/*
 * Seven plain constants with no fields or behavior; no transitions are defined here.
 */
package com.apptimize;

/**
 * States of an {@link ApptimizeConnection}.
 */
enum ConnectionState {
    STOPPED,
    STARTED,
    READY,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RECONNECT_PENDING
}
