/*
 * Passes the timer's firing to the owner's onTimerFired, on whatever thread runs this task.
 */
package com.apptimize;

// ActivityLifecycleTracker's stop timer.
class TimerCallback extends Task {
    final ActivityLifecycleTracker owner;

    TimerCallback(ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onTimerFired();
    }
}
