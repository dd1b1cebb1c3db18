/*
 * Task that hands its stored Activity to the ImageListener's handleActivity when run, so that this
 * call can be queued and carried out later.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRunnable extends Task {
    final ImageListener imageListener;
    final Activity activity;

    ActivityRunnable(ImageListener imageListener, Activity activity) {
        this.imageListener = imageListener;
        this.activity = activity;
    }

    @Override
    public void run() {
        imageListener.handleActivity(activity);
    }

}
