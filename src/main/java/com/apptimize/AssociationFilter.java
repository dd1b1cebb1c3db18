/*
 * Scans each report's triggers, and then their actions, for a test id in the set. An empty set
 * lets every report pass.
 */
package com.apptimize;

import java.util.Set;

/**
 * Forced tests (DataStore's custom ids): while any test is forced, only experiments with a forced test apply.
 */
class AssociationFilter extends PassFilter {
    private final Set<Long> associations;

    AssociationFilter(Set<Long> associations) {
        this.associations = associations;
    }

    @Override
    public boolean acceptReport(Report report) {
        return associations.isEmpty() || forcedTest(report) != null;
    }

    /** The experiment's first forced test, or null. */
    Long forcedTest(Report report) {
        // The search goes trigger by trigger and action by action, so when two forced tests
        // appear, the earliest action wins.
        for (Trigger trigger : report.getTriggers()) {
            for (Action action : trigger.getActions()) {
                if (associations.contains(action.getTestId())) {
                    return action.getTestId();
                }
            }
        }
        return null;
    }
}
