/*
 * Routes each listener event to a part of the shared ClientCore: its state, its executor, its
 * message handler or its refresh method.
 */
package com.apptimize;

import org.json.JSONObject;

class ClientCallbacks implements ClientListener {
    final ClientCore clientCore;

    private ClientCallbacks(ClientCore clientCore) {
        this.clientCore = clientCore;
    }

    @Override
    public void applyChange(JSONObject object) {
        this.clientCore.state.update(object);
    }

    @Override
    public void revertChange(JSONObject object) {
        this.clientCore.state.invalidate();
    }

    @Override
    public void updateChange(JSONObject object) {
        // Both updateChange and addChange wrap the event and this object in a MessageDispatchTask;
        // here it goes to the executor's submit, while addChange uses enqueue.
        this.clientCore.executor.submit(new MessageDispatchTask(this, object));
    }

    @Override
    public void removeChange(JSONObject object) {
        this.clientCore.refresh();
    }

    @Override
    public void addChange(JSONObject object) {
        this.clientCore.executor.enqueue(new MessageDispatchTask(this, object));
    }

    @Override
    public void clearChange(JSONObject object) {
        this.clientCore.messageHandler.handle(object);
    }

    @Override
    public void onSettingsChanged() {
        // The refresh runs before the state reset, so it still sees the old state.
        this.clientCore.refresh();
        this.clientCore.state.reset();
    }

    ClientCallbacks(ClientCore clientCore, ClientCoreAccess access) {
        this(clientCore);
    }
}
