/*
 * Declares the abstract operations a session sink must provide: process id, binding, event and
 * system-event logging with a time and property array, a callback, stop, close and reset.
 */
package com.apptimize;

/**
 * Receiver of events and errors.
 */
abstract class SessionSink {

    abstract int getProcessId();

    abstract void bind();

    abstract void logEvent(String actionName, String eventName, long time,
                           Object[] properties);

    abstract void logSystemEvent(String id, String name, long time,
                              Object[] properties);

    abstract void setCallback(EventCallback callback);

    abstract void onStop();

    abstract void close();

    abstract void reset();
}
