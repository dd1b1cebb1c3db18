/*
 * Tells each StateCallback of the transition task's owner about the change, passing along the
 * task's from, to and type values.
 */
package com.apptimize;

class NotifyTransitionTask extends Task {
    final TransitionChangeTask task;

    NotifyTransitionTask(TransitionChangeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (StateCallback listener : task.owner.listeners) {
            listener.onTransitionChanged(task.from, task.to, task.type);
        }
    }
}
