package com.apptimize;

// Holds the records fed with the app's activity callbacks (EventCollector).
interface Application2 {
    void addRecord(Record record);

    void handleEvent(ActivityPhaseListener event);
}
