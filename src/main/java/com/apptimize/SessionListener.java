/*
 * Three callbacks over a connection's life: once on connect, once per JSON message, and once when
 * the connection is lost.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the JSON session of an {@link ApptimizeConnection}.
 */
interface SessionListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onConnectionLost();
}
