/*
 * Collects records and phase listeners that are fed the app's activity callbacks.
 */
package com.apptimize;

// Holds the records fed with the app's activity callbacks (EventCollector).
interface ActivityCallbackSource {
    void addRecord(Record record);

    void addListener(ActivityPhaseListener listener);
}
