/*
 * Implements SessionSink mostly as no-ops. getProcessId returns 0, logEvent acts on the SdkState
 * variable named by its first argument, and onStop starts the callback set through setCallback, if
 * one is set.
 */
package com.apptimize;

class SinkAdapter extends SessionSink {
    public SinkAdapter(SdkState source) {
        this.source = source;
    }

    @Override
    public int getProcessId() { return 0; }

    @Override
    public void bind() {
    }

    @Override
    public void logEvent(String pageName, String actionName, long interval, Object[] properties) {
        // Only pageName is used; the action name, interval and properties are ignored.
        source.getVariable(pageName).getState().perform();
    }

    @Override
    public void logSystemEvent(String actionName, String reason, long interval, Object[] params) {
    }

    @Override
    public void setCallback(EventCallback eventCallback) {
        callback = eventCallback;
    }

    @Override
    public void onStop() {
        if (callback != null) {
            callback.start();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }

    private SdkState source;
    private EventCallback callback = null;
}
