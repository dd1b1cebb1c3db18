/*
 * Decides which test, if any, an experiment report activates, and keeps that result for the
 * handlers to read. The three collaborators are set through the static setters, and all three must
 * be set before acceptReport, which calls each one. Each report overwrites both the active id and
 * the setting list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Activates one test of each experiment that gets this far: the forced one, else the policy's choice.
 * Holds the active test and the settings of it that apply, for the handlers.
 */
class Activator extends PassFilter {
    private VariantPolicy variantPolicy;
    private ContextFilter contextFilter;
    private AssociationFilter associationFilter;
    private Long active;
    private final List<Setting> activeSettings = new ArrayList<Setting>();

    @Override
    public boolean acceptReport(Report report) {
        // A test forced by the association filter wins, and the policy is asked only when none is
        // forced.
        active = associationFilter.forcedTest(report);
        if (active == null) {
            active = variantPolicy.choose(report);
        }
        // Cleared on every report, so settings from the previous report never stay behind when
        // this report has no active test or no variants.
        activeSettings.clear();
        if (active != null && report.getVariants() != null) {
            for (Setting setting : report.getVariants()) {
                // Only settings that the context filter accepts are kept; the order of the
                // report's variants is preserved.
                if (contextFilter.applies(setting)) {
                    activeSettings.add(setting);
                }
            }
        }
        // False when neither a forced test nor the policy's choice exists, and then the setting
        // list is left empty.
        return active != null;
    }

    Long getActive() {
        return active;
    }

    List<Setting> getActiveSettings() {
        // Returns the live list, which the next acceptReport clears and refills.
        return activeSettings;
    }

    static void setVariantPolicy(Activator activator, VariantPolicy policy) {
        activator.variantPolicy = policy;
    }

    static void setContextFilter(Activator activator, ContextFilter filter) {
        activator.contextFilter = filter;
    }

    static void setAssociationFilter(Activator activator, AssociationFilter filter) {
        activator.associationFilter = filter;
    }
}
