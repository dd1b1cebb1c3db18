/*
 * Pairs a task with a done flag that the waiting caller checks.
 */
package com.apptimize;

// A task handed to the looper thread; the caller waits on it until done.
class SyncTask {
    final Task runnable;
    boolean done;

    SyncTask(Task runnable) {
        this.runnable = runnable;
    }
}
