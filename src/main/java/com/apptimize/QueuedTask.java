/*
 * done is volatile, so one thread's write to it is seen by other threads without locking.
 */
package com.apptimize;

// A task waiting for TaskDispatcher's processing thread.
class QueuedTask {
    final TaskDispatcher owner;
    final Task runnable;
    volatile boolean done;

    QueuedTask(TaskDispatcher owner, Task runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }
}
