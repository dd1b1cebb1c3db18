package com.apptimize;

import android.os.Message;

// Sends one message to the service, on ServiceClient's queue.
class SendEventTask extends Task {
    final ServiceClient bridge;
    final Message message;

    SendEventTask(ServiceClient bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendMessage(message);
    }
}
