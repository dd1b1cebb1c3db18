/*
 * Adapts session events to the handler. Connecting sends one greeting built from the handler's app
 * key, session id and device id through its transport; each incoming message goes to handleCommand
 * with the handler's callback; and a lost connection turns flushing off.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The JSON session of a {@link ServerCommandHandler}'s connection: on connect it tells the
 * dashboard which app, session and device this is; each message is a command; a lost link
 * queues events again until the dashboard asks for them.
 */
class ClientCallback implements SessionListener {
    final ServerCommandHandler handler;

    ClientCallback(ServerCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onConnected() {
        JSONObject hello = new JSONObject();
        // Hidden keys: message type, app key, session id, device id.
        hello.put("", "");
        // The greeting reads the handler's fields at connect time, so a reconnect sends their
        // current values.
        hello.put("", handler.appKey);
        hello.put("", handler.sessionId);
        hello.put("", handler.deviceId);
        handler.transport.send(hello);
    }

    @Override
    public void onMessage(JSONObject message) {
        handler.handleCommand(message, handler.callback);
    }

    @Override
    public void onConnectionLost() {
        ServerCommandHandler.setFlushing(handler, false);
    }
}
