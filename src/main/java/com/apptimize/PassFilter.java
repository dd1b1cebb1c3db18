/*
 * Every accept method returns true, so a subclass overrides only the node kinds it wants to stop.
 * A false return is what makes a walker such as Metadata.accept skip that node's children.
 */
package com.apptimize;

/**
 * Base of the engine's metadata filters and handlers: lets every node through.
 */
abstract class PassFilter implements FilterVisitor {
    @Override
    public boolean acceptSample(Metadata sample) { return true; }

    @Override
    public boolean acceptReport(Report report) { return true; }

    @Override
    public boolean acceptTrigger(Trigger trigger) { return true; }

    @Override
    public boolean acceptAction(Action action) { return true; }

    @Override
    public boolean acceptCondition(Condition condition) { return true; }

    @Override
    public boolean acceptSettings(SettingsModel settings) { return true; }

    @Override
    public boolean acceptRuleGroup(RuleGroup ruleGroup) { return true; }

    @Override
    public boolean acceptAttribute(Attribute attribute) { return true; }
}
