package com.apptimize;

// qx's stop timer.
class ForegroundTimerCallback extends Task {
    final qx owner;

    ForegroundTimerCallback(qx owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyForeground();
    }
}
