/*
 * Supplies request settings by delegating each getSettings call to the wrapped DataStore's
 * buildContext.
 */
package com.apptimize;

public class SettingsProviderImpl implements SettingsProvider {
    final DataStore outer;

    public SettingsProviderImpl(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public RequestConfig getSettings() {
        return outer.buildContext();
    }
}
