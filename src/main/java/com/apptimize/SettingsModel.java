/*
 * Holds an immutable list of settings. The constructor copies its input and wraps the copy
 * read-only, so later changes to the caller's list do not show. fromJson parses the array in order
 * with Setting.parse, and any element that fails aborts the whole parse.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The settings (variable values) of an experiment.
 */
class SettingsModel {
    private final List<Setting> settings;

    SettingsModel(List<Setting> settings) {
        this.settings = Collections.unmodifiableList(new ArrayList<Setting>(settings));
    }

    static SettingsModel fromJson(JSONArray json, HostContext env) {
        List<Setting> settings = new ArrayList<Setting>();
        for (int i = 0; i < json.length(); i++) {
            settings.add(Setting.parse(json.getJSONObject(i), env));
        }
        return new SettingsModel(settings);
    }

    List<Setting> getSettings() {
        return settings;
    }
}
