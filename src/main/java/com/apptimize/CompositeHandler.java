/*
 * Fans every visit out to two visitors, first and then second, for each node kind. Both always see
 * the node because the inner visitors' answers are not consulted, and the composite always answers
 * true. A filtering visitor wrapped here therefore acts only as an observer: it still sees every
 * node but cannot stop the walk.
 */
package com.apptimize;

/**
 * Hands each node to two handlers, in order.
 */
class CompositeHandler implements FilterVisitor {
    /**
     * Runs before second on every node, so if first throws, second never sees that node; order
     * matters when the two share state.
     */
    private final FilterVisitor first;
    private final FilterVisitor second;

    CompositeHandler(FilterVisitor first, FilterVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean acceptSample(Metadata sample) {
        first.acceptSample(sample);
        second.acceptSample(sample);
        return true;
    }

    @Override
    public boolean acceptReport(Report report) {
        first.acceptReport(report);
        second.acceptReport(report);
        return true;
    }

    @Override
    public boolean acceptTrigger(Trigger trigger) {
        first.acceptTrigger(trigger);
        second.acceptTrigger(trigger);
        return true;
    }

    @Override
    public boolean acceptAction(Action action) {
        first.acceptAction(action);
        second.acceptAction(action);
        return true;
    }

    @Override
    public boolean acceptCondition(Condition condition) {
        first.acceptCondition(condition);
        second.acceptCondition(condition);
        return true;
    }

    @Override
    public boolean acceptSettings(SettingsModel settings) {
        first.acceptSettings(settings);
        second.acceptSettings(settings);
        return true;
    }

    @Override
    public boolean acceptRuleGroup(RuleGroup ruleGroup) {
        first.acceptRuleGroup(ruleGroup);
        second.acceptRuleGroup(ruleGroup);
        return true;
    }

    @Override
    public boolean acceptAttribute(Attribute attribute) {
        first.acceptAttribute(attribute);
        second.acceptAttribute(attribute);
        return true;
    }
}
