/*
 * Runs an ActivityAction against a chosen activity and reports the start and end of the run to
 * DebugTrace.hook when a hook is set.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRunnerTask extends Task {

  final UiTaskDispatcher owner;
  final ActivityAction taskToRun;
  final Activity expectedActivity;

  ActivityRunnerTask(UiTaskDispatcher owner, ActivityAction taskToRun, Activity expectedActivity) {
    this.owner = owner;
    this.taskToRun = taskToRun;
    this.expectedActivity = expectedActivity;
  }

  @Override
  public void run() {
    // The finally block makes onTaskEnd follow onTaskStart even when perform throws. The hook is
    // read again there, so the two null checks can see different values.
    try {
      if (DebugTrace.hook != null) {
        DebugTrace.hook.onTaskStart(this.taskToRun);
      }
      this.taskToRun.perform(this.expectedActivity);
    } finally {
      if (DebugTrace.hook != null) {
        DebugTrace.hook.onTaskEnd();
      }
    }
  }

}
