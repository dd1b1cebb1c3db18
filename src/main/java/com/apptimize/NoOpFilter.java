/*
 * Implements FilterVisitor by rejecting everything. Every accept method returns false whatever its
 * argument, so each sample, report, trigger, action, condition, settings model, rule group and
 * attribute is refused.
 */
package com.apptimize;

public class NoOpFilter implements FilterVisitor {

	@Override
	public boolean acceptSample(Metadata sample) { return false; }

	@Override
	public boolean acceptReport(Report report) { return false; }

	@Override
	public boolean acceptTrigger(Trigger trigger) { return false; }
	
	@Override
	public boolean acceptAction(Action action) { return false; }

	@Override
	public boolean acceptCondition(Condition condition) { return false; }

	@Override
	public boolean acceptSettings(SettingsModel settings) { return false; }

	@Override
	public boolean acceptRuleGroup(RuleGroup ruleGroup) { return false; }

	@Override
	public boolean acceptAttribute(Attribute attribute) { return false; }

}
