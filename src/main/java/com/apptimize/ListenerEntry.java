/*
 * Passes all three phase callbacks unchanged to the wrapped listener, so the tracker holds a
 * separate entry object for each listener it registers.
 */
package com.apptimize;

import android.app.Activity;

// A listener of ActivityLifecycleTracker, as it keeps it.
class ListenerEntry implements ActivityPhaseListener {
    final ActivityPhaseListener listener;

    /**
     * The initializer argument is not stored.
     */
    ListenerEntry(ComponentInitializer initializer, ActivityPhaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFirstResumed(Activity activity) {
        listener.onFirstResumed(activity);
    }

    @Override
    public void onResumedAgain(Activity activity) {
        listener.onResumedAgain(activity);
    }

    @Override
    public void onStop() {
        listener.onStop();
    }
}
