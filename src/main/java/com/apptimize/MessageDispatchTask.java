package com.apptimize;

import org.json.JSONObject;

/**
 * A task that hands a message to the client core for handling.
 */
class MessageDispatchTask extends Task {
    final ClientCallbacks callbacks;
    final JSONObject message;

    MessageDispatchTask(ClientCallbacks callbacks, JSONObject message) {
        this.callbacks = callbacks;
        this.message = message;
    }

    @Override
    public void run() {
        ClientCore.handleMessage(callbacks.clientCore, message);
    }
}
