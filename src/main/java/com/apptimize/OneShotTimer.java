/*
 * Runs a Task once, either after a delay on a ScheduledExecutorService or at once on demand, and
 * both paths go through TimerFireTask. schedule and fireNow first cancel any pending future while
 * holding lock.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// A one-shot delayed action; scheduling again replaces the pending run.
class OneShotTimer {
    final Object lock = new Object();
    final Task action;
    boolean fired;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    OneShotTimer(ScheduledExecutorService executor, Task action) {
        this.executor = executor;
        this.action = action;
    }

    void schedule(long ms) {
        synchronized (lock) {
            cancelPending();
            // The flag is reset before scheduling, so the new run counts as not yet fired.
            fired = false;
            pending = executor.schedule(new TimerFireTask(this), ms, TimeUnit.MILLISECONDS);
        }
    }

    // Runs the action at once on the calling thread, dropping a pending run.
    void fireNow() {
        synchronized (lock) {
            cancelPending();
        }
        // The action runs outside the lock, so a slow action does not block schedule calls from
        // other threads.
        new TimerFireTask(this).run();
    }

    private void cancelPending() {
        if (pending != null) {
            // cancel(false) lets a run that is already under way finish; it stops only a run that
            // has not started.
            pending.cancel(false);
            pending = null;
        }
    }
}
