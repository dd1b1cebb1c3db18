/*
 * Keeps one store that is replaced whole, never changed in place. refresh restores the defaults,
 * record builds the defaults plus attributes, and update asks the ConfigManager, once one is set,
 * to recompute its delay when either interval changes.
 */
package com.apptimize;

import java.util.Map;

/**
 * Holds the server settings in force: the defaults, overridden by the attributes of the experiments
 * the device is in. Callers lock on it while they read several settings.
 */
class ServerSettings {
    private ServerSettingsValues store = ServerSettingsValues.DEFAULT;
    private ConfigManager configManager;

    synchronized ServerSettingsValues getStore() {
        return store;
    }

    /** Goes back to the default settings. */
    synchronized void refresh() {
        update(ServerSettingsValues.DEFAULT);
    }

    synchronized void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /** Takes the attributes the last evaluation of the metadata gave (ChangeCollector.result()). */
    synchronized void record(Map<String, String> attributes) {
        // Only the attributes differ from the defaults. An empty map becomes null so that merge
        // keeps the defaults' empty map. Every other field, the intervals included, returns to its
        // default.
        ServerSettingsValues changes = new ServerSettingsValues(null, null, null, null, null, null, null, null, attributes.isEmpty() ? null : attributes);
        update(ServerSettingsBuilder.defaults().merge(changes).build());
    }

    // The metadata poll follows the intervals of the settings.
    private void update(ServerSettingsValues next) {
        // For example, going from a foreground interval of 600000 back to the default changes it
        // and triggers computeDelay, while recording over unchanged defaults does not.
        boolean intervalsChanged = next.getForegroundInterval() != store.getForegroundInterval() || next.getDuration() != store.getDuration();
        store = next;
        if (intervalsChanged && configManager != null) {
            configManager.computeDelay();
        }
    }
}
