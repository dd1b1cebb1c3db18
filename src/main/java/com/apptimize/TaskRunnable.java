/*
 * Lets a Task be given to APIs that take a plain Runnable; run calls the task directly.
 */
package com.apptimize;

// Hands a Task to a Handler or an executor.
class TaskRunnable implements Runnable {
    final Task task;

    TaskRunnable(Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
