/*
 * A filter that passes every attribute but records one only while the activator reports an active
 * test; setActivator must run first.
 */
package com.apptimize;

/**
 * Records the attributes of each activated experiment into the evaluation's ChangeCollector.
 */
class ChangeRecorder extends PassFilter {
    private final ChangeCollector changes;
    private Activator activator;

    ChangeRecorder(ChangeCollector changes) {
        this.changes = changes;
    }

    @Override
    public boolean acceptAttribute(Attribute attribute) {
        // With no active test, the attribute is still accepted, just not recorded.
        if (activator.getActive() != null) {
            changes.add(attribute.getName(), attribute.getValue());
        }
        return true;
    }

    static void setActivator(ChangeRecorder recorder, Activator activator) {
        recorder.activator = activator;
    }
}
