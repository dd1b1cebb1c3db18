package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener2 {
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onStop();
}
