/*
 * Holds a dispatcher and a task; running it calls the dispatcher's post with that task instead of
 * running the task.
 */
package com.apptimize;

// Reaching the head of UiTaskDispatcher's queue, queues its task again behind what came in meanwhile.
class DeferredCallback extends Task {
    final UiTaskDispatcher owner;
    final Task runnable;

    DeferredCallback(UiTaskDispatcher owner, Task runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        owner.post(runnable);
    }
}
