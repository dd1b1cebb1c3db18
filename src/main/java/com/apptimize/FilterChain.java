/*
 * Wraps a handler visitor with an ordered list of filters. Each accept method asks the filters in
 * turn and stops at the first refusal, returning false so the node's children are skipped. When
 * all filters agree, the handler is called and the chain returns true. The handler's own answer is
 * ignored, so children are still visited when the handler returns false. With no filters every
 * node reaches the handler.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a metadata document: a node goes to the handler, and its children are visited,
 * when every filter accepts it (filters run in the order added).
 */
class FilterChain implements FilterVisitor {
    /**
     * Receives only nodes that every filter accepted.
     */
    final FilterVisitor handler;
    /**
     * Order matters: a filter later in the list is never asked about a node an earlier one
     * refused.
     */
    private final List<FilterVisitor> filters = new ArrayList<FilterVisitor>();

    FilterChain(FilterVisitor handler) {
        this.handler = handler;
    }

    /**
     * Returns this so filters can be added in one expression, for example new
     * FilterChain(h).add(a).add(b) asks a before b.
     */
    FilterChain add(FilterVisitor filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public boolean acceptSample(Metadata sample) {
        for (FilterVisitor filter : filters) {
            // For a sample refused by the second of three filters, the third is not asked, the
            // handler never sees it, and its children are skipped.
            if (!filter.acceptSample(sample)) return false;
        }
        // The handler's result is discarded; the true below is what decides whether children are
        // visited.
        handler.acceptSample(sample);
        return true;
    }

    @Override
    public boolean acceptReport(Report report) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptReport(report)) return false;
        }
        handler.acceptReport(report);
        return true;
    }

    @Override
    public boolean acceptTrigger(Trigger trigger) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptTrigger(trigger)) return false;
        }
        handler.acceptTrigger(trigger);
        return true;
    }

    @Override
    public boolean acceptAction(Action action) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptAction(action)) return false;
        }
        handler.acceptAction(action);
        return true;
    }

    @Override
    public boolean acceptCondition(Condition condition) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptCondition(condition)) return false;
        }
        handler.acceptCondition(condition);
        return true;
    }

    @Override
    public boolean acceptSettings(SettingsModel settings) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptSettings(settings)) return false;
        }
        handler.acceptSettings(settings);
        return true;
    }

    @Override
    public boolean acceptRuleGroup(RuleGroup ruleGroup) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptRuleGroup(ruleGroup)) return false;
        }
        handler.acceptRuleGroup(ruleGroup);
        return true;
    }

    @Override
    public boolean acceptAttribute(Attribute attribute) {
        for (FilterVisitor filter : filters) {
            if (!filter.acceptAttribute(attribute)) return false;
        }
        handler.acceptAttribute(attribute);
        return true;
    }
}
