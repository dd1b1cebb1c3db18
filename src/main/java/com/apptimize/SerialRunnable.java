/*
 * The finally block moves the queue on even when the step throws, and the exception still
 * propagates afterwards.
 */
package com.apptimize;

// Runs one step of a TaskQueue, then lets the queue hand over the next.
class SerialRunnable extends Task {
    final ScheduleRunnableTask step;

    SerialRunnable(ScheduleRunnableTask step) {
        this.step = step;
    }

    @Override
    public void run() {
        try {
            step.runnable.run();
        } finally {
            step.owner.scheduleNext();
        }
    }
}
