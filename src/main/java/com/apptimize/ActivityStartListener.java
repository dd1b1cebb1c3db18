/*
 * A task that starts the ConfigStore it holds when it runs.
 */
package com.apptimize;

/**
 * ConfigStore's hub subscriber for activity events: starts the store's hub.
 */
class ActivityStartListener extends Task {
    final ConfigStore store;

    ActivityStartListener(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.start();
    }
}
