/*
 * Asks the held SchedulerTask's scheduler for the current activity, then posts an ActivityRunnable
 * for the task's owner to that activity's UI thread.
 */
package com.apptimize;

import android.app.Activity;

// Captures the screen of the current activity on the UI thread.
class ScheduledRunnable extends Task {
    final SchedulerTask task;

    ScheduledRunnable(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scheduler.dispatch(new ActivityAction() {
            @Override
            public void run(Activity activity) {
                // run inline by a dispatcher that holds no resumed activity: nothing to capture
                if (activity != null) {
                    // runOnUiThread runs the capture at once when the caller is already on the UI
                    // thread.
                    activity.runOnUiThread(new ActivityRunnable(task.owner, activity));
                }
            }
        });
    }
}
