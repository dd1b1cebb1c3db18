/*
 * Posts a ScheduledRunnable wrapping this task to the UI task dispatcher given at construction.
 */
package com.apptimize;

class SchedulerTask extends Task {

  final ImageListener owner;
  final UiTaskDispatcher scheduler;

  SchedulerTask(ImageListener owner, UiTaskDispatcher scheduler) {
    this.owner = owner;
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    this.scheduler.post(new ScheduledRunnable(this));
  }

}
