/*
 * Parses one experiment from a JSON object and hands its parts to a FilterVisitor. fromJson reads
 * each part under a hidden key. A missing settings array becomes null, and missing groups,
 * triggers or attributes become empty lists. Each rule group becomes a RuleGroup of Rules built by
 * parseRules. accept visits settings, groups, triggers and attributes, in that order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An experiment in a metadata document: its name, settings, targeting groups, triggers and attributes.
 */
class Report {
    // hidden JSON keys: name, settings, rule groups, triggers, attributes
    private static final String[] KEYS = {"", "", "", "", ""};

    private final String name;
    private final SettingsModel settings;
    private final List<RuleGroup> ruleGroups;
    private final List<Trigger> triggers;
    private final List<Attribute> attributes;

    private Report(String name, SettingsModel settings, List<RuleGroup> ruleGroups, List<Trigger> triggers, List<Attribute> attributes) {
        this.name = name;
        this.settings = settings;
        // The views wrap the lists that fromJson built and that nothing else keeps, so the parts
        // stay fixed after construction.
        this.ruleGroups = Collections.unmodifiableList(ruleGroups);
        this.triggers = Collections.unmodifiableList(triggers);
        this.attributes = Collections.unmodifiableList(attributes);
    }

    static Report fromJson(JSONObject json, HostContext env) {
        JSONArray settingsJson = json.optJSONArray(KEYS[1]);
        SettingsModel settings = settingsJson != null ? SettingsModel.fromJson(settingsJson, env) : null;
        List<RuleGroup> ruleGroups = new ArrayList<RuleGroup>();
        JSONArray groupsJson = json.optJSONArray(KEYS[2]);
        if (groupsJson != null) {
            for (int i = 0; i < groupsJson.length(); i++) {
                // getJSONArray throws JSONException if an element of the groups array is not
                // itself an array.
                ruleGroups.add(new RuleGroup(parseRules(groupsJson.getJSONArray(i), env)));
            }
        }
        List<Trigger> triggers = new ArrayList<Trigger>();
        JSONArray triggersJson = json.optJSONArray(KEYS[3]);
        if (triggersJson != null) {
            for (int i = 0; i < triggersJson.length(); i++) {
                triggers.add(Trigger.fromJson(triggersJson.getJSONObject(i)));
            }
        }
        List<Attribute> attributes = new ArrayList<Attribute>();
        JSONObject attributesJson = json.optJSONObject(KEYS[4]);
        if (attributesJson != null) {
            // Each key of the attributes object becomes one Attribute that holds the raw JSON
            // value, in the order the object's key iterator yields the keys.
            for (Iterator<String> i = attributesJson.keys(); i.hasNext(); ) {
                String key = i.next();
                attributes.add(new Attribute(key, attributesJson.get(key)));
            }
        }
        // optString with a null fallback leaves the name null when it is absent.
        return new Report(json.optString(KEYS[0], null), settings, ruleGroups, triggers, attributes);
    }

    static List<Rule> parseRules(JSONArray json, HostContext env) {
        List<Rule> rules = new ArrayList<Rule>();
        // A null array yields an empty list, so callers never receive null.
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                rules.add(Rule.fromJson(json.getJSONObject(i), env));
            }
        }
        return rules;
    }

    String getName() {
        return name;
    }

    /** The experiment's settings, or null if it has none. */
    List<Setting> getVariants() {
        return settings != null ? settings.getSettings() : null;
    }

    List<RuleGroup> getRuleGroups() {
        return ruleGroups;
    }

    List<Trigger> getTriggers() {
        return triggers;
    }

    List<Attribute> getAttributes() {
        return attributes;
    }

    void accept(FilterVisitor visitor) {
        // A false answer skips every child of this report. Triggers dispatch themselves through
        // Trigger.accept, while the other parts go straight to the visitor.
        if (!visitor.acceptReport(this)) {
            return;
        }
        if (settings != null) {
            visitor.acceptSettings(settings);
        }
        for (RuleGroup group : ruleGroups) {
            visitor.acceptRuleGroup(group);
        }
        for (Trigger trigger : triggers) {
            trigger.accept(visitor);
        }
        for (Attribute attribute : attributes) {
            visitor.acceptAttribute(attribute);
        }
    }
}
