/*
 * Runs one received Message as a Task by switching on its what code, passing it either to
 * ServiceClient or, for any other code, to MessageHandler's superclass handling.
 */
package com.apptimize;

import android.os.Message;

// A message from the router to this process: a call to replay (what 1) or a checksum to compare (what 3).
class MessageTask extends Task {
    final MessageHandler handler;
    final Message message;

    MessageTask(MessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        // Any code other than 1 and 3 falls to the default handling, so a new code reaches the
        // ServiceClient only once it gets a case here.
        switch (message.what) {
            case 1:
                ServiceClient.handleEvent(handler.client, message);
                break;
            case 3:
                handler.client.handleUpdate(message);
                break;
            default:
                MessageHandler.superHandleMessage(handler, message);
                break;
        }
    }
}
