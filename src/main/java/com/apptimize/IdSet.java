/*
 * TreeSet seeded with the experiment's id and the current turn id; equal ids leave one entry.
 */
package com.apptimize;

import java.util.TreeSet;

class IdSet extends TreeSet {
    final ExperimentData experimentData;

    IdSet(ExperimentData experimentData) {
        this.experimentData = experimentData;
        this.add(experimentData.getId());
        this.add(TaskDispatcher.currentTurnId());
    }
}
