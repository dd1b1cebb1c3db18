/*
 * A null rule result counts as failure, so a rule that cannot decide excludes its group. Groups
 * are tried in order, and the first group that holds ends the search.
 */
package com.apptimize;

import java.util.List;

/**
 * Targeting: an experiment applies to the device when it has no rule groups or all the rules of one
 * of its groups hold for the device context; a setting applies when all the rules of its rule set hold.
 */
class ContextFilter extends PassFilter {
    private final RequestConfig context;

    ContextFilter(RequestConfig context) {
        this.context = context;
    }

    @Override
    public boolean acceptReport(Report report) {
        List<RuleGroup> groups = report.getRuleGroups();
        if (groups.isEmpty()) {
            return true;
        }
        for (RuleGroup group : groups) {
            if (holds(group.getRules())) {
                return true;
            }
        }
        return false;
    }

    boolean applies(Setting setting) {
        // A setting without a rule set always applies; otherwise every rule across the whole set
        // must hold.
        return setting.getRuleSet() == null || holds(setting.getRuleSet().getAllRules());
    }

    private boolean holds(List<Rule> rules) {
        for (Rule rule : rules) {
            Boolean result = rule.evaluate(context);
            // The null check comes first because unboxing null in !result would throw.
            if (result == null || !result) {
                return false;
            }
        }
        // An empty rule list holds vacuously, so a group with no rules accepts any device.
        return true;
    }
}
