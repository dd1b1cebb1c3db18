package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects records and forwards events to an optional delegate.
 */
public class EventCollector implements ActivityCallbackSource, Application.ActivityLifecycleCallbacks {
    private static final String TAG = EventCollector.class.getSimpleName();

    private List<Record> records = new ArrayList<>();
    private ActivityPhaseSource delegate;

    @Override
    public void addRecord(Record rec) {
        records.add(rec);
    }

    @Override
    public void addListener(ActivityPhaseListener listener) {
        if (delegate != null) {
            delegate.addListener(listener);
        }
    }

    // The app's activity callbacks (the start registers this collector), fed to the records. A saved
    // instance state is not passed on: ActivityLifecycleListener answers it as a resume, which would
    // bring a stopped app back to the foreground.
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Record record : records) {
            record.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Record record : records) {
            record.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Record record : records) {
            record.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Record record : records) {
            record.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Record record : records) {
            record.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Record record : records) {
            record.onActivityDestroyed(activity);
        }
    }
}
