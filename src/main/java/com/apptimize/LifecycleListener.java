package com.apptimize;

public interface LifecycleListener {

    void onEvent(ActivityLifecycleListener2 event);

}
