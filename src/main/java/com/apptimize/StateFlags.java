/*
 * Holds three booleans, each true only when its constructor argument equals the PRIMARY value of
 * its type; createDefault passes each type's DEFAULT value.
 */
package com.apptimize;

class StateFlags {
    final boolean matchesPrimary;
    final boolean matchesSecondary;
    final boolean matchesTertiary;

    public static StateFlags createDefault() {
        return new StateFlags(ViewMode.DEFAULT, Interaction.DEFAULT, Availability.DEFAULT);
    }

    public StateFlags(ViewMode mode, Interaction interaction, Availability value) {
        matchesPrimary = mode == ViewMode.PRIMARY;
        matchesSecondary = interaction == Interaction.PRIMARY;
        matchesTertiary = value == Availability.PRIMARY;
    }
}
