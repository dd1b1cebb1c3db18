package com.apptimize;

import android.app.Activity;

public interface ActivityPhaseListener {
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onStop();
}
