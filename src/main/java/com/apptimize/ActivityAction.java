/*
 * An action that runs on the current activity; perform is final, so every call goes straight to
 * run.
 */
package com.apptimize;

import android.app.Activity;

// An action on the current activity, run by UiTaskDispatcher on the UI thread.
abstract class ActivityAction {
    public abstract void run(Activity activity);

    final void perform(Activity activity) {
        run(activity);
    }
}
