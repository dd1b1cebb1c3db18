/*
 * A pass filter that, for each report it sees, stores the activator's current test under the
 * report's name and never rejects. The activator and the association filter must be set through
 * the static setters before acceptReport is called.
 */
package com.apptimize;

import java.util.Map;

/**
 * Notes which test each activated experiment got, by experiment name, into the map it is given (none: it only logs).
 */
class AssignmentBuilder extends PassFilter {
    static final String TAG = AssignmentBuilder.class.getSimpleName();
    private final Map<String, Long> assignments;
    private ContextFilter contextFilter;
    private AssociationFilter associationFilter;
    private Activator activator;

    AssignmentBuilder(Map<String, Long> assignments) {
        this.assignments = assignments;
    }

    @Override
    public boolean acceptReport(Report report) {
        // The active test may be null, and it is stored as null, so a report with no active test
        // still gets an entry in the map.
        Long test = activator.getActive();
        boolean forced = associationFilter.forcedTest(report) != null;
        ApptimizeLogger.verbose(TAG, "" + report.getName() + test + forced);
        if (assignments != null) {
            assignments.put(report.getName(), test);
        }
        return true;
    }

    static void setContextFilter(AssignmentBuilder builder, ContextFilter filter) {
        builder.contextFilter = filter;
    }

    static void setAssociationFilter(AssignmentBuilder builder, AssociationFilter filter) {
        builder.associationFilter = filter;
    }

    static void setActivator(AssignmentBuilder builder, Activator activator) {
        builder.activator = activator;
    }
}
