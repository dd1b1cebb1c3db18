/*
 * Runs a tick task again and again on a ScheduledExecutorService, with a fixed delay between runs,
 * and keeps at most one scheduled future. Every public method is synchronized and does nothing
 * after stop. The first restartTimer or restartWithInterval call starts the schedule. Before that,
 * triggerImmediately and setInterval only record their effect; after it, they cancel the future
 * and reschedule at once.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingTimer {

    private final ScheduledExecutorService executor;
    private final Task tickTask;
    private ScheduledFuture<?> future;
    private boolean stopped;
    long baseTime;
    private long intervalMillis;
    private boolean runImmediately;
    /**
     * True until the first restart. After that, later restarts do nothing, while setInterval and
     * triggerImmediately reschedule only when this is false.
     */
    private boolean schedulable = true;

    RepeatingTimer(ScheduledExecutorService executor, Task tickTask, Long baseTime) {
        this.tickTask = new TimestampTask(this, tickTask);
        this.executor = executor;
        if (baseTime != null) {
            this.baseTime = baseTime;
        }
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }

        cancelScheduled();
        stopped = true;
    }

    public synchronized void restartTimer() {
        if (stopped) {
            return;
        }

        if (schedulable) {
            cancelScheduled();
            scheduleNext(null);
            schedulable = false;
        }
    }

    public synchronized void restartWithInterval() {
        if (stopped) {
            return;
        }

        if (schedulable) {
            cancelScheduled();
            scheduleNext(intervalMillis);
            schedulable = false;
        }
    }

    public synchronized void triggerImmediately() {
        if (stopped) {
            return;
        }
        runImmediately = true;

        if (schedulable) {
            return;
        }
        cancelScheduled();
        scheduleNext(null);
    }

    public synchronized void setInterval(long millis) {
        if (stopped) {
            return;
        }
        intervalMillis = millis;

        if (schedulable) {
            return;
        }
        cancelScheduled();
        scheduleNext(null);
    }

    private void cancelScheduled() {
        if (future != null) {
            // Passing false lets a tick that is already running finish.
            future.cancel(false);
            future = null;
        }
    }

    private void scheduleNext(Long timeArg) {
        int flag = RuntimeFlags.mode;
        long time;

        // A pending immediate trigger is used up here, and when RuntimeFlags.mode is 0 the first
        // tick runs with no delay. scheduleWithFixedDelay rejects a period of zero or less, so a
        // positive interval must be set before any scheduling.
        if (runImmediately) {
            runImmediately = false;
            time = 0;
            if (flag == 0) {
                future = this.executor.scheduleWithFixedDelay(tickTask, time, intervalMillis, TimeUnit.MILLISECONDS);
                return;
            }
        }

        if(timeArg != null && flag == 0) {
            time = timeArg;
        } else {
            // This is the part of the interval left since baseTime. For example, an interval of
            // 60000 with baseTime 10000 ms ago gives 50000. The result is clamped to 0 when the
            // tick is overdue and to the interval when baseTime lies ahead.
            time = intervalMillis - (System.currentTimeMillis() - baseTime);
        }

        if (time < 0) {
            time = 0;
        }

        if (time > intervalMillis) {
            time = intervalMillis;
        }

        future = this.executor.scheduleWithFixedDelay(tickTask, time, intervalMillis, TimeUnit.MILLISECONDS);
    }
}
