/*
 * Declares one accept method per metadata node type; each answer decides whether the walk
 * continues into that node's children.
 */
package com.apptimize;

/**
 * Visits the nodes of a metadata document; a node's children are visited when its accept method returns true.
 */
interface FilterVisitor {
    boolean acceptSample(Metadata sample);

    boolean acceptReport(Report report);

    boolean acceptTrigger(Trigger trigger);

    boolean acceptAction(Action action);

    boolean acceptCondition(Condition condition);

    boolean acceptSettings(SettingsModel settings);

    boolean acceptRuleGroup(RuleGroup ruleGroup);

    boolean acceptAttribute(Attribute attribute);
}
