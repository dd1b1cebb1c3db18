package com.apptimize;

public interface LifecycleListener {

    void onEvent(ActivityPhaseListener event);

}
