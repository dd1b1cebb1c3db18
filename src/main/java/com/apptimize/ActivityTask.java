/*
 * Does no work of its own: run dispatches an ActivityCheckRunnable wrapping this task under the UI
 * dispatcher tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTask extends Task {

  final UiTaskDispatcher owner;
  final Activity expectedActivity;

  ActivityTask(UiTaskDispatcher owner, Activity expectedActivity) {
    this.owner = owner;
    this.expectedActivity = expectedActivity;
  }

  @Override
  public void run() {
    ThreadDispatcher.dispatch(UiTaskDispatcher.tag, new ActivityCheckRunnable(this));
  }

}
