/*
 * Runs store.stop only on the guard's thread; from any other thread it posts itself there and
 * returns at once, so the stop happens later.
 */
package com.apptimize;

/**
 * ConfigStore's hub subscriber for config events: flushes the store's hub on the worker thread.
 */
class ConfigSyncListener extends Task {
    final ConfigStore store;
    final HostContext host;

    ConfigSyncListener(ConfigStore store, HostContext host) {
        this.store = store;
        this.host = host;
    }

    @Override
    public void run() {
        if (host.getThreadGuard().isOnThread()) {
            store.stop();
        } else {
            host.getThreadGuard().post(this);
        }
    }
}
