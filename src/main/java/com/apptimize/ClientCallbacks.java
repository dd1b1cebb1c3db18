package com.apptimize;

import org.json.JSONObject;

class ClientCallbacks implements ClientListener {
    final ClientCore clientCore;

    private ClientCallbacks(ClientCore clientCore) {
        this.clientCore = clientCore;
    }

    @Override
    public void onStateUpdate(JSONObject object) {
        this.clientCore.state.update(object);
    }

    @Override
    public void onStateInvalidated(JSONObject object) {
        this.clientCore.state.invalidate();
    }

    @Override
    public void onBackgroundMessage(JSONObject object) {
        this.clientCore.executor.submit(new BackgroundMessageTask(this, object));
    }

    @Override
    public void onRefreshRequest(JSONObject object) {
        this.clientCore.refresh();
    }

    @Override
    public void onQueuedMessage(JSONObject object) {
        this.clientCore.executor.enqueue(new QueuedMessageTask(this, object));
    }

    @Override
    public void onMessage(JSONObject object) {
        this.clientCore.messageHandler.handle(object);
    }

    @Override
    public void onReset() {
        this.clientCore.refresh();
        this.clientCore.state.reset();
    }

    ClientCallbacks(ClientCore clientCore, ClientCoreAccess access) {
        this(clientCore);
    }
}
