/*
 * Wraps a list of rules in a read-only view; the rules keep the order they were given in.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A group of targeting rules of an experiment.
 */
class RuleGroup {
    private final List<Rule> rules;

    RuleGroup(List<Rule> rules) {
        this.rules = Collections.unmodifiableList(rules);
    }

    List<Rule> getRules() {
        return rules;
    }
}
