/*
 * Couples a RuleSet with the ActiveTest it gates, both parsed from the same JSON object.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A view test with its targeting: it applies when any of the first rules match, or all of the second ones.
 */
class TargetedTest {
    // hidden JSON key of the test
    private static final String TEST = "";

    private final RuleSet ruleSet;
    private final ActiveTest test;

    TargetedTest(RuleSet ruleSet, ActiveTest test) {
        this.ruleSet = ruleSet;
        this.test = test;
    }

    static TargetedTest fromJson(JSONObject json, HostContext env) {
        // RuleSet reads the whole object, while the test comes from a nested object under TEST;
        // getJSONObject throws a JSONException if that key is missing.
        return new TargetedTest(RuleSet.fromJson(json, env), ActiveTest.fromJson(json.getJSONObject(TEST)));
    }

    /**
     * "Any" maps to the rule set's primary rules, and "all" below maps to its secondary rules.
     */
    List<Rule> getAnyCriteria() {
        return ruleSet.getPrimaryRules();
    }

    List<Rule> getAllCriteria() {
        return ruleSet.getSecondaryRules();
    }

    ActiveTest getTest() {
        return test;
    }
}
