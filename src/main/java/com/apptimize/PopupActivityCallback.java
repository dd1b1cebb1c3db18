/*
 * Handles an activity for a popup host and its root view. When the client is enabled for the
 * activity, a state built from the activity, popup and root is reported as JSON and applied to
 * that root. Otherwise a disabled state is reported and a null state applied. Method hooks are not
 * touched here.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupActivityCallback extends ActivityAction {
    final ClientCore client;
    final ViewHost popup;
    final View root;

    PopupActivityCallback(ClientCore client, ViewHost popup, View root) {
        this.client = client;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void run(final Activity activity) {
        if (this.client.isEnabledFor(activity)) {
            this.client.stateListener.onState(this.client.createEnabledState(activity, this.popup, this.root).toJson());
            this.client.applyState(this.client.createEnabledState(activity, this.popup, this.root), this.root);
            return;
        }
        this.client.stateListener.onState(this.client.createDisabledState(activity, this.popup));
        this.client.applyState(null, this.root);
    }
}
