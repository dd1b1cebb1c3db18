package com.apptimize;

public class SettingsProviderImpl implements SettingsProvider {
    final ExperimentManager outer;

    public SettingsProviderImpl(ExperimentManager outer) {
        this.outer = outer;
    }

    @Override
    public RequestConfig getSettings() {
        return outer.buildContext();
    }
}
