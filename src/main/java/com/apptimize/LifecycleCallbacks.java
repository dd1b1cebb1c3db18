/*
 * Forwards only the resumed and paused callbacks to its ForegroundTracker. The created, started,
 * stopped, destroyed and save-state callbacks are left empty, so those events have no effect.
 */
package com.apptimize;

import android.app.Activity;

// ForegroundTracker's record of the app's activity callbacks: resumes and pauses drive it.
class LifecycleCallbacks implements Record {
    final ForegroundTracker tracker;

    /**
     * The access argument is not stored by the constructor.
     */
    LifecycleCallbacks(ForegroundTracker tracker, Object access) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.trackResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause goes through a static accessor of the tracker, whereas a resume calls an
        // instance method.
        ForegroundTracker.trackPaused(tracker, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
