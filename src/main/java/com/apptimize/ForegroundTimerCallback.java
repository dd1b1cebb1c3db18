/*
 * A task that passes a fired timer back to its tracker's onTimerFired.
 */
package com.apptimize;

// ForegroundTracker's stop timer.
class ForegroundTimerCallback extends Task {
    final ForegroundTracker owner;

    ForegroundTimerCallback(ForegroundTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onTimerFired();
    }
}
