/*
 * A PassFilter that accepts every trigger it is shown and records each non-null event name into a
 * set that getKeys exposes. A name seen twice is stored once. The static setters assign the
 * association and context filters.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the event names of the triggers of the experiments that apply (SyncManager.collectKeys).
 */
class KeyCollector extends PassFilter {
    private AssociationFilter associationFilter;
    private ContextFilter contextFilter;
    private final Set<String> keys = new HashSet<String>();

    @Override
    public boolean acceptTrigger(Trigger trigger) {
        if (trigger.getEventName() != null) {
            keys.add(trigger.getEventName());
        }
        return true;
    }

    static void setAssociationFilter(KeyCollector collector, AssociationFilter filter) {
        collector.associationFilter = filter;
    }

    static void setContextFilter(KeyCollector collector, ContextFilter filter) {
        collector.contextFilter = filter;
    }

    static Set<String> getKeys(KeyCollector collector) {
        // Returns the live set, not a copy, so triggers accepted later still add to the set the
        // caller holds.
        return collector.keys;
    }
}
