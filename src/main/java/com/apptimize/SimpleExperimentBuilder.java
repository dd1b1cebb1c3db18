/*
 * Passes a report only when none of its triggers has actions; a report with no triggers passes.
 * isSimple is static so other code can apply the same test.
 */
package com.apptimize;

/**
 * Lets through the experiments without tests: their settings apply to every device they target.
 */
class SimpleExperimentBuilder extends PassFilter {
    @Override
    public boolean acceptReport(Report report) {
        return isSimple(report);
    }

    static boolean isSimple(Report report) {
        for (Trigger trigger : report.getTriggers()) {
            if (!trigger.getActions().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
