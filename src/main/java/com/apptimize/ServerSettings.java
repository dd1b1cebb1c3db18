package com.apptimize;

import java.util.Map;

/**
 * Holds the server settings in force: the defaults, overridden by the attributes of the experiments
 * the device is in. Callers lock on it while they read several settings.
 */
class ServerSettings {
    private ServiceKey store = ServiceKey.DEFAULT;
    private ConfigManager configManager;

    synchronized ServiceKey getStore() {
        return store;
    }

    /** Goes back to the default settings. */
    synchronized void refresh() {
        update(ServiceKey.DEFAULT);
    }

    synchronized void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /** Takes the attributes the last evaluation of the metadata gave (ChangeCollector.result()). */
    synchronized void record(Map<String, String> attributes) {
        ServiceKey changes = new ServiceKey(null, null, null, null, null, null, null, null, attributes.isEmpty() ? null : attributes);
        update(EventAttributes.defaults().merge(changes).build());
    }

    // The metadata poll follows the intervals of the settings.
    private void update(ServiceKey next) {
        boolean intervalsChanged = next.getForegroundInterval() != store.getForegroundInterval() || next.getDuration() != store.getDuration();
        store = next;
        if (intervalsChanged && configManager != null) {
            configManager.computeDelay();
        }
    }
}
