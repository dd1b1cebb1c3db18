/*
 * callProbe gives other classes a way to run the private probe, and a hook can observe that call.
 */
package com.apptimize;

// Holds the method that the hook engine hooks to check that hooking works.
class ProbeTarget {
    private static void probe(String value) {
        // the body is irrelevant: only the hook's callback counts
    }

    static void callProbe(String value) {
        probe(value);
    }
}
