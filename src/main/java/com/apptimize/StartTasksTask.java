/*
 * Task that takes the connection's lock and starts the connection's tasks only if the connection
 * is READY at that moment.
 */
package com.apptimize;

class StartTasksTask extends Task {
    final ApptimizeConnection owner;

    StartTasksTask(ApptimizeConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (owner.state == ConnectionState.READY) {
                owner.startTasks();
            }
        }
    }

}
