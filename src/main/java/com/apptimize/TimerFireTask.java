/*
 * Task that marks a one-shot timer as fired while holding the timer's lock, then runs the timer's
 * action outside the lock.
 */
package com.apptimize;

class TimerFireTask extends Task {
    final OneShotTimer timer;

    TimerFireTask(OneShotTimer timer) {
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
