package com.apptimize;

class TimerFireTask extends Task {
    final Timer2 timer;

    TimerFireTask(Timer2 timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        synchronized (timer.lock) {
            timer.fired = true;
        }
        timer.action.run();
    }

}
