package com.apptimize;

import android.app.Activity;

// A listener of ActivityLifecycleTracker, as it keeps it.
class ListenerEntry implements ActivityPhaseListener {
    final ActivityPhaseListener listener;

    ListenerEntry(ComponentInitializer initializer, ActivityPhaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onStop() {
        listener.onStop();
    }
}
