/*
 * Translates activity-phase callbacks into pending-count changes on its DataStore. Both resume
 * callbacks add one and a stop subtracts one, so each resume must be paired with a stop for the
 * count to return to where it started.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Counts the app's foreground phases for DataStore: +1 when it comes to the foreground, -1 when it stops;
 * the engine processes what is pending when the count falls to zero.
 */
class LifecycleAdapter implements ActivityPhaseListener {
    final DataStore owner;

    LifecycleAdapter(DataStore owner) {
        this.owner = owner;
    }

    @Override
    public void onFirstResumed(Activity activity) {
        owner.adjustPendingCount(1);
    }

    @Override
    public void onResumedAgain(Activity activity) {
        owner.adjustPendingCount(1);
    }

    @Override
    public void onStop() {
        owner.adjustPendingCount(-1);
    }
}
