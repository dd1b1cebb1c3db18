/*
 * Task that calls refresh on the given ClientCore when run, so that a refresh can be queued.
 */
package com.apptimize;

class RefreshTask extends Task {
    final ClientCore clientCore;

    RefreshTask(ClientCore clientCore) {
        this.clientCore = clientCore;
    }

    @Override
    public void run() {
        clientCore.refresh();
    }

}
