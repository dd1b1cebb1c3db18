/*
 * Pairs a start call with a stop call.
 */
package com.apptimize;

public interface EventCallback {

    void start();
    void stop();
}
