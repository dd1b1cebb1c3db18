/*
 * A pair of callbacks for a host's root view appearing and going away.
 */
package com.apptimize;

import android.view.View;

// Told when a popup window or dialog is shown or dismissed.
interface ChangeListener {
    void onShown(ViewHost host, View root);

    void onDismissed(ViewHost host, View root);
}
