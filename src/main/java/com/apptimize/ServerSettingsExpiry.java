/*
 * Both hooks run the same check and then run the callback synchronously on the calling thread.
 */
package com.apptimize;

/**
 * Metadata preprocessor of the server settings: before metadata is applied or re-evaluated,
 * settings whose end time has passed go back to the defaults.
 */
class ServerSettingsExpiry implements EventHandler {
    private final ServerSettings settings;

    ServerSettingsExpiry(ServerSettings settings) {
        this.settings = settings;
    }

    @Override
    public void process(MetadataDocument request, Task callback) {
        refreshIfExpired();
        callback.run();
    }

    @Override
    public void postProcess(MetadataDocument request, Task callback) {
        refreshIfExpired();
        callback.run();
    }

    private void refreshIfExpired() {
        // Locking the settings object, the same monitor its synchronized methods use, makes the
        // expiry test and the reset a single step. The callback runs after the lock is released.
        synchronized (settings) {
            if (settings.getStore().isExpired()) {
                settings.refresh();
            }
        }
    }
}
