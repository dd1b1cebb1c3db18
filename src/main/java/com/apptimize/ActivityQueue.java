/*
 * Holds the actions waiting for an activity and the activity currently resumed, with every method
 * synchronized on the queue. resume and pause keep track of the current activity, and poll
 * releases one action at a time, only to the activity that is still resumed.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

// UiTaskDispatcher's queue of actions waiting for the resumed activity.
class ActivityQueue {
    private final Queue<ActivityAction> actions = new ArrayDeque<ActivityAction>();
    /**
     * Weak, so a paused-away or destroyed activity can still be collected while the queue lives.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    /**
     * Both arguments are ignored.
     */
    ActivityQueue(UiTaskDispatcher owner, Object access) {
    }

    synchronized void resume(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    synchronized void pause(Activity activity) {
        // Clears only when the paused activity is the current one: if a newer activity resumed
        // before the older one's pause arrives, the newer one stays current.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getActivity() {
        return current.get();
    }

    synchronized void add(ActivityAction action) {
        actions.add(action);
    }

    // The next action, if the given activity is still the resumed one.
    synchronized ActivityAction poll(Activity activity) {
        // On a mismatch or a null activity, nothing is removed, so the actions wait for the next
        // resumed activity.
        if (activity == null || activity != current.get()) {
            return null;
        }
        return actions.poll();
    }
}
