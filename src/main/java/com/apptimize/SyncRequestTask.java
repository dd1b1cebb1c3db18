/*
 * Calls onReset on every StateCallback in the SyncManager's listeners, in the list's iteration
 * order.
 */
package com.apptimize;

class SyncRequestTask extends Task {
    final SyncManager owner;

    SyncRequestTask(SyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (StateCallback listener : owner.listeners) {
            listener.onReset();
        }
    }
}
