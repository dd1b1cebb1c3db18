/*
 * Central source of timers, the clock and task submission. The repeating and one-shot timers both
 * run on the shared ExecutorHolder executor.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TimerFactory {

    public Timer createTimer() {
        return new Timer();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public RepeatingTimer createTask(Task task, Long baseTime) {
        // baseTime is passed through unchanged and may be null.
        return new RepeatingTimer(ExecutorHolder.executor, task, baseTime);
    }

    public OneShotTimer createJob(Task task) {
        return new OneShotTimer(ExecutorHolder.executor, task);
    }

    public void submit(ExecutorService executorService, Task task) {
        // The Future returned by submit is not kept.
        executorService.submit(task);
    }

}
