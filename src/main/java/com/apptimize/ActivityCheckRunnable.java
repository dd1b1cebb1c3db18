/*
 * A task that, on the UI thread, hands the owning task's dispatcher and expected activity to
 * UiTaskDispatcher.dispatchActivity.
 */
package com.apptimize;

// On the UI thread: runs the queued actions if the expected activity is still resumed.
class ActivityCheckRunnable extends Task {
    final ActivityTask owner;

    ActivityCheckRunnable(ActivityTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // dispatchActivity is given the activity this task was created for, so actions run only if
        // that activity is still the one resumed.
        UiTaskDispatcher.dispatchActivity(owner.owner, owner.expectedActivity);
    }
}
