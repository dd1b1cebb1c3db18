/*
 * Callbacks for an app's first resume, later resumes and stop.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityPhaseListener {
    void onFirstResumed(Activity activity);
    void onResumedAgain(Activity activity);
    void onStop();
}
