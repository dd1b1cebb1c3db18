/*
 * Each thread gets its own one-element int array, so counts never mix across threads.
 */
package com.apptimize;

// Counts how deeply the current thread is nested inside hook dispatches.
class ReentryCounter {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        // enter and exit have to be paired, for example in try/finally, or the depth stays off for
        // that thread.
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int depth() {
        return depth.get()[0];
    }
}
