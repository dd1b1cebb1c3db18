/*
 * Runs store.flush only on the guard's thread; called anywhere else, it posts itself to that
 * thread and returns at once, so the flush happens later and asynchronously.
 */
package com.apptimize;

/**
 * ConfigStore's hub subscriber for config events: has the store log its checksum on the worker thread.
 */
class ConfigChangeListener extends Task {
    final ConfigStore store;
    final HostContext host;

    ConfigChangeListener(ConfigStore store, HostContext host) {
        this.store = store;
        this.host = host;
    }

    @Override
    public void run() {
        if (host.getThreadGuard().isOnThread()) {
            store.flush();
        } else {
            host.getThreadGuard().post(this);
        }
    }
}
