package com.apptimize;

import android.os.Message;

// Sends one message to the service, on ServiceBridge2's queue.
class SendEventTask extends Task {
    final ServiceBridge2 bridge;
    final Message message;

    SendEventTask(ServiceBridge2 bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendMessage(message);
    }
}
