/*
 * Parses a metadata JSON object once, at construction, into unmodifiable lists of test records,
 * reports, criteria rules and targeted tests, a params object and a map of flag rules, on top of
 * the base fields MetadataDocument reads. fromJson is the only way to build one, and it passes the
 * HostContext to the parsers that need it. The getters return those fixed views. accept walks the
 * document and then its reports with a FilterVisitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A metadata document with its tests, experiments, criteria, targeted view tests and feature flags.
 */
class Metadata extends MetadataDocument {
    // hidden JSON keys: tests, reports, criteria, targeted tests, params, feature flags
    private static final String[] KEYS = {"", "", "", "", "", ""};

    private final List<TestRecord> tests;
    private final List<Report> reports;
    private final List<Rule> criteria;
    private final List<TargetedTest> targetedTests;
    private final JSONObject params;
    private final Map<String, Rule> flagRules;

    private Metadata(JSONObject json, HostContext env) {
        super(json);
        // Each optional array is read with optJSONArray, so an absent or non-array key yields an
        // empty list, while an element that is not an object makes getJSONObject throw and aborts
        // construction.
        List<TestRecord> tests = new ArrayList<TestRecord>();
        JSONArray testsJson = json.optJSONArray(KEYS[0]);
        if (testsJson != null) {
            for (int i = 0; i < testsJson.length(); i++) {
                tests.add(TestRecord.fromJson(testsJson.getJSONObject(i)));
            }
        }
        this.tests = Collections.unmodifiableList(tests);
        List<Report> reports = new ArrayList<Report>();
        JSONArray reportsJson = json.optJSONArray(KEYS[1]);
        if (reportsJson != null) {
            for (int i = 0; i < reportsJson.length(); i++) {
                reports.add(Report.fromJson(reportsJson.getJSONObject(i), env));
            }
        }
        this.reports = Collections.unmodifiableList(reports);
        // Unlike the other lists, the criteria array goes to Report.parseRules even when the key
        // is missing, so that method receives null in that case.
        this.criteria = Collections.unmodifiableList(Report.parseRules(json.optJSONArray(KEYS[2]), env));
        List<TargetedTest> targetedTests = new ArrayList<TargetedTest>();
        JSONArray targetedTestsJson = json.optJSONArray(KEYS[3]);
        if (targetedTestsJson != null) {
            for (int i = 0; i < targetedTestsJson.length(); i++) {
                targetedTests.add(TargetedTest.fromJson(targetedTestsJson.getJSONObject(i), env));
            }
        }
        this.targetedTests = Collections.unmodifiableList(targetedTests);
        JSONObject params = json.optJSONObject(KEYS[4]);
        // A missing params object becomes a fresh empty one, so getParams never returns null.
        this.params = params != null ? params : new JSONObject();
        Map<String, Rule> flagRules = new HashMap<String, Rule>();
        JSONObject flagsJson = json.optJSONObject(KEYS[5]);
        if (flagsJson != null) {
            // Flag order follows the JSON object's key iterator, not the document text, and each
            // flag name maps to exactly one Rule.
            for (Iterator<String> i = flagsJson.keys(); i.hasNext(); ) {
                String name = i.next();
                flagRules.put(name, Rule.fromJson(flagsJson.getJSONObject(name), env));
            }
        }
        this.flagRules = Collections.unmodifiableMap(flagRules);
    }

    static Metadata fromJson(JSONObject json, HostContext env) {
        return new Metadata(json, env);
    }

    List<TestRecord> getTests() {
        return tests;
    }

    /** The test whose id (its version id) is {@code id}, or null. */
    TestRecord findTest(long id) {
        // This is a linear scan that returns the first match; the null check guards the unboxing
        // of the version id, so a test without one is skipped rather than throwing.
        for (TestRecord test : tests) {
            if (test.getVersionId() != null && test.getVersionId() == id) {
                return test;
            }
        }
        return null;
    }

    List<Report> getReports() {
        return reports;
    }

    List<Rule> getCriteria() {
        return criteria;
    }

    List<TargetedTest> getTargetedTests() {
        return targetedTests;
    }

    JSONObject getParams() {
        return params;
    }

    /** Feature flag rules by flag name. */
    Map<String, Rule> getFlagRules() {
        return flagRules;
    }

    void accept(FilterVisitor visitor) {
        // Reports are visited only when the visitor accepts the whole sample, so a false from
        // acceptSample skips every report.
        if (visitor.acceptSample(this)) {
            for (Report report : reports) {
                report.accept(visitor);
            }
        }
    }
}
