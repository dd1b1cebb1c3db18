/*
 * Keeps one replaceable EventCallback and forwards start and stop to it.
 */
package com.apptimize;

// Holds one EventCallback and starts and stops it.
class TaskScheduler {
    private EventCallback task;

    synchronized void setTask(EventCallback task) {
        this.task = task;
    }

    void start() {
        // Reads the callback under the lock but calls it outside, so a slow start or stop does not
        // block setTask. A null callback means nothing happens.
        EventCallback t = current();
        if (t != null) {
            t.start();
        }
    }

    void stop() {
        EventCallback t = current();
        if (t != null) {
            t.stop();
        }
    }

    private synchronized EventCallback current() {
        return task;
    }
}
