/*
 * Reacts to an activity by checking whether the client is enabled for it. If so, method hooks are
 * turned off, and the enabled state is reported as JSON and applied to the activity's root view.
 * Otherwise hooks are turned on, a disabled state is reported and a null state is applied.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTracker extends ActivityAction {
    final ClientCore client;

    ActivityTracker(ClientCore client) {
        this.client = client;
    }
    @Override
    public void run(final Activity activity) {
        if (this.client.isEnabledFor(activity)) {
            MethodHooks.deactivate();
            this.client.stateListener.onState(this.client.createEnabledState(activity).toJson());
            this.client.applyState(this.client.createEnabledState(activity), ViewUtils.getRootView(activity));
            return;
        }

        MethodHooks.activate();
        this.client.stateListener.onState(this.client.createDisabledState(activity));
        this.client.applyState(null, ViewUtils.getRootView(activity));
    }
}
