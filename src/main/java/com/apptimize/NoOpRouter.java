/*
 * Every call is ignored: messages are dropped and recorded times are discarded. getMessenger
 * returns null, so any caller that uses the Messenger has to expect null.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// SdkState's router before start, and where the service runs in another process: no other process to reach.
class NoOpRouter implements MessageRouter {
    @Override
    public Messenger getMessenger() {
        return null;
    }

    @Override
    public void routeMessage(Message message) {
    }

    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void recordTime(String id, long value) {
    }
}
