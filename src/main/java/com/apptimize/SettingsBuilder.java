/*
 * A filter stage that reads the currently active test from the activator. acceptSample keeps the
 * document for later lookups. acceptReport records the active test id and puts its variant into
 * simpleValues, reusing the one in values or else building one from the sample's test record.
 * acceptSettings files each of the activator's active settings by key, maps that key to the test
 * id in restartCounts, and claims the key in the concurrency filter. setActivator and
 * setConcurrency must be called, and a sample accepted, before any reports or settings arrive,
 * because all three fields are dereferenced without checks.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds what the activated tests give: their ids, their metrics variants (kept from the previous
 * results, else new), and their settings by key with the test each one comes from.
 */
class SettingsBuilder extends PassFilter {
    private final Map<Long, Variant> values;
    private final Map<Long, Variant> simpleValues;
    private final Set<Long> experiments;
    private final Map<String, Setting> settings;
    private final Map<String, Long> restartCounts;
    private ConcurrencyFilter concurrency;
    private Activator activator;
    private Metadata sample;

    SettingsBuilder(Map<Long, Variant> values, Map<Long, Variant> simpleValues, Set<Long> experiments, Map<String, Setting> settings, Map<String, Long> restartCounts, List<ActiveTest> activeTests, HostContext config) {
        this.values = values;
        this.simpleValues = simpleValues;
        this.experiments = experiments;
        this.settings = settings;
        this.restartCounts = restartCounts;
    }

    @Override
    public boolean acceptSample(Metadata sample) {
        this.sample = sample;
        return true;
    }

    @Override
    public boolean acceptReport(Report report) {
        Long id = activator.getActive();
        experiments.add(id);
        Variant variant = values.get(id);
        if (variant == null) {
            // Relies on acceptSample having run first, since sample is read here.
            TestRecord test = sample.findTest(id);
            variant = VariantFactory.create(new VariantRecord(null, id, String.valueOf(test.getExperimentId()), test.getName()));
        }
        simpleValues.put(id, variant);
        return true;
    }

    @Override
    public boolean acceptSettings(SettingsModel model) {
        Long id = activator.getActive();
        // Reads the activator's settings, not the given model's. A later setting with the same key
        // replaces an earlier one in both maps.
        for (Setting setting : activator.getActiveSettings()) {
            settings.put(setting.getKey(), setting);
            restartCounts.put(setting.getKey(), id);
            concurrency.claim(setting.getKey());
        }
        return true;
    }

    static void setConcurrency(SettingsBuilder builder, ConcurrencyFilter concurrency) {
        builder.concurrency = concurrency;
    }

    static void setActivator(SettingsBuilder builder, Activator activator) {
        builder.activator = activator;
    }
}
