/*
 * Copies each setting that passes contextFilter into the shared settings map by key, a later
 * setting replacing an earlier one with the same key. setContextFilter must be called before
 * acceptSettings runs, since contextFilter is used without a check. The constructor keeps only the
 * settings map.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Takes the settings of the experiments without tests that apply to the device, by key.
 */
class SimpleSettingsBuilder extends PassFilter {
    private final Map<String, Setting> settings;
    private SimpleExperimentBuilder experimentBuilder;
    private ContextFilter contextFilter;

    SimpleSettingsBuilder(Map<String, Setting> settings, Map<String, Long> restartCounts, List<ActiveTest> activeTests, HostContext config) {
        this.settings = settings;
    }

    @Override
    public boolean acceptSettings(SettingsModel model) {
        for (Setting setting : model.getSettings()) {
            if (contextFilter.applies(setting)) {
                settings.put(setting.getKey(), setting);
            }
        }
        return true;
    }

    static void setExperimentBuilder(SimpleSettingsBuilder builder, SimpleExperimentBuilder experimentBuilder) {
        builder.experimentBuilder = experimentBuilder;
    }

    static void setContextFilter(SimpleSettingsBuilder builder, ContextFilter filter) {
        builder.contextFilter = filter;
    }
}
