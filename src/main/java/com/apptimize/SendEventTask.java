/*
 * Forwards its message to ServiceClient.sendMessage on the thread that runs the task; subclasses
 * differ only by type.
 */
package com.apptimize;

import android.os.Message;

// Sends one message to the service, on ServiceClient's queue.
class SendEventTask extends Task {
    final ServiceClient client;
    final Message message;

    SendEventTask(ServiceClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        client.sendMessage(message);
    }
}
