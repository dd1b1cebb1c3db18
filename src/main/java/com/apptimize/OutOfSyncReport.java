/*
 * An immutable holder for the details of a ServiceClient checksum mismatch: the component id, the
 * action, the call's arguments, and the expected and actual values.
 */
package com.apptimize;

import java.util.Arrays;

// What goes with an OUT_OF_SYNC report: the component, the call (if any) and both checksums.
class OutOfSyncReport {
    final ServiceClient client;
    final String id;
    final String action;
    final Object[] args;
    final long expected;
    final long actual;

    OutOfSyncReport(ServiceClient client, String id, String action, Object[] args, long expected, long actual) {
        this.client = client;
        this.id = id;
        this.action = action;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null args array as null, so a report with no call still
        // formats.
        return id + " " + action + " " + Arrays.toString(args) + " " + expected + " " + actual;
    }
}
