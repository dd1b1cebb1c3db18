package com.apptimize;

class OtherProcessRunnable extends Task {
    final DispatchToOtherProcessTask task;

    OtherProcessRunnable(DispatchToOtherProcessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (StateCallback listener : task.owner.listeners) {
            listener.onTransitionChanged(task.from, task.to, task.type);
        }
    }
}
