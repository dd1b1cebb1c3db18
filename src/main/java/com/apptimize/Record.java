/*
 * Per-activity lifecycle callbacks, one for each stage from created through destroyed; each
 * receives only the Activity, with no Bundle.
 */
package com.apptimize;

import android.app.Activity;

public interface Record {

    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityCreated(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroyed(Activity activity);
    void onActivitySaveInstanceState(Activity activity);
    void onActivityStarted(Activity activity);
}
