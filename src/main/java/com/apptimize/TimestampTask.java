/*
 * Records the current wall-clock time as the timer's base time under the timer's lock, then runs
 * the wrapped task outside that lock.
 */
package com.apptimize;

class TimestampTask extends Task {

  final Task runnable;
  final RepeatingTimer owner;

  TimestampTask(RepeatingTimer owner, Task runnable) {
    this.owner = owner;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    synchronized (this.owner) {
      this.owner.baseTime = System.currentTimeMillis();
    }
    this.runnable.run();
  }

}
