package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects records and forwards events to an optional delegate.
 */
public class EventCollector implements Application2 {
    private static final String TAG = EventCollector.class.getSimpleName();

    private List<Record> records = new ArrayList<>();
    private EventSink2 delegate;

    @Override
    public void addRecord(Record rec) {
        records.add(rec);
    }

    @Override
    public void handleEvent(Event e) {
        if (delegate != null) {
            delegate.onEvent(e);
        }
    }
}
