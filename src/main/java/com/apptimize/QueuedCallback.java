/*
 * Defers a task: when this wrapper runs, it passes the inner task to the owner's runSynchronously
 * instead of running it directly.
 */
package com.apptimize;

// A task on UiTaskDispatcher's queue: runs as the dispatcher's current work.
class QueuedCallback extends Task {
    final UiTaskDispatcher owner;
    final Task runnable;

    QueuedCallback(UiTaskDispatcher owner, Task runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        owner.runSynchronously(runnable);
    }
}
