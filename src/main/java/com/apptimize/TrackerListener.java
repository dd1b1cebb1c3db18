package com.apptimize;

import android.app.Activity;

// Listener of qx.
interface TrackerListener {
    void onStarted(Activity activity);

    void onStopped();
}
