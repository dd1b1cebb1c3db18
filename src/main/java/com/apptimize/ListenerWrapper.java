/*
 * Passes start and stop callbacks straight through to the wrapped TrackerListener and adds no
 * behaviour of its own.
 */
package com.apptimize;

import android.app.Activity;

// A listener of ForegroundTracker, as it keeps it.
class ListenerWrapper implements TrackerListener {
    final TrackerListener listener;

    /**
     * The initializer argument is not stored.
     */
    ListenerWrapper(ComponentInitializer initializer, TrackerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStarted(Activity activity) {
        listener.onStarted(activity);
    }

    @Override
    public void onStopped() {
        listener.onStopped();
    }
}
