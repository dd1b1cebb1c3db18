/*
 * Feeds activity lifecycle callbacks into an ActivityLifecycleTracker. Starts, resumes and saved
 * instance states are all reported to the tracker as resumes, and starts and stops also update its
 * started set. A pause removes the activity from the tracker's resumed set and, if that leaves the
 * set empty, schedules a stop; create and destroy are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements Record {

    final ActivityLifecycleTracker tracker;

    private ActivityLifecycleListener(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    ActivityLifecycleListener(ActivityLifecycleTracker tracker, LifecycleListenerAccess access) {
        this(tracker);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleTracker.addStartedActivity(tracker, activity);
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleTracker.removeStartedActivity(tracker, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
        onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean isEmpty;
        // The membership check, the removal and the emptiness test run as one step under the
        // tracker's monitor, and scheduleStop runs only after the lock is released. For example,
        // with A and B resumed, pausing A leaves B and schedules nothing, pausing B empties the
        // set and schedules a stop, and a repeat pause of B returns early without scheduling a
        // second one.
        synchronized (tracker) {
            if (!tracker.resumedActivities.contains(activity)) {
                return;
            }
            tracker.resumedActivities.remove(activity);
            isEmpty = tracker.resumedActivities.isEmpty();
        }
        if (isEmpty) {
            ActivityLifecycleTracker.scheduleStop(tracker, !tracker.isCalledFromTimer());
        }
    }


}
