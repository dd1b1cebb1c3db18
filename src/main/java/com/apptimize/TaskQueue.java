/*
 * Serializes tasks: only one is out on the executor at a time, and the next goes out only when
 * scheduleNext is called again.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

// Runs its tasks one after another, in the order added, on the given executor.
class TaskQueue {
    static final String LOG_TAG = TaskQueue.class.getSimpleName();

    private final Executor executor;
    private final Queue<Task> tasks = new ArrayDeque<Task>();
    /**
     * True while a handed-off task has not yet led to the next scheduleNext; add starts the chain
     * only while this is false.
     */
    private boolean active;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    synchronized void add(Task task) {
        tasks.add(task);
        if (!active) {
            scheduleNext();
        }
    }

    // Hands the next task, if any, to the executor.
    synchronized void scheduleNext() {
        Task next = tasks.poll();
        // An empty queue clears active, so the next add restarts the chain.
        active = next != null;
        if (next != null) {
            executor.execute(new ScheduleRunnableTask(this, next));
        }
    }
}
