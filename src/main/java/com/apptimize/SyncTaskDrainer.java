/*
 * Hands off to the owner's drainSyncTasks, so that a single posted item lets the looper run the
 * waiting synchronous tasks.
 */
package com.apptimize;

// Posted to the looper: runs the synchronous tasks waiting there.
class SyncTaskDrainer extends Task {
    final TaskDispatcher owner;

    SyncTaskDrainer(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainSyncTasks();
    }
}
