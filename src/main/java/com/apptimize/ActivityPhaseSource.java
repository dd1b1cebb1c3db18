package com.apptimize;

/**
 * A source that phase listeners register with.
 */
public interface ActivityPhaseSource {

    void addListener(ActivityPhaseListener listener);

}
