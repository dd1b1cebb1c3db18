package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds request builders until an EventStore is registered, then passes each pending request to
 * that store with the normal send mode.
 */
public class PendingEvents {

    private EventStore sender;
    private List<RequestBuilder<?, ?>> pending = new ArrayList<RequestBuilder<?, ?>>();

    public synchronized void register(EventStore sender) {
        final int mode = ControlFlags.mode;
        // Only the first registration takes effect. Later calls keep the existing sender and do
        // not send anything again.
        if (this.sender == null) {
            this.sender = sender;
            for (RequestBuilder<?, ?> pendingRequest : pending) {
                sender.processEvent(pendingRequest, SendMode.NORMAL);
                if (mode != 0) {
                    break;
                }
            }
        }
    }
}
