/*
 * Every method synchronizes on the instance, so updates from different threads never interleave.
 */
package com.apptimize;

/**
 * Counts the requests the sender holds that are not in the store yet; also the lock around the store.
 */
final class PendingCounter {
    private int count;

    synchronized void add() {
        count++;
    }

    synchronized void remove(int written) {
        // The count is clamped at zero, so removing 5 written with 3 pending leaves 0 rather than
        // -2.
        count = Math.max(0, count - written);
    }

    synchronized int count() {
        return count;
    }

    synchronized void clear() {
        count = 0;
    }
}
