/*
 * A Handler bound to the given Looper that does not handle messages inline: each message is
 * wrapped together with this handler in a MessageTask and passed to ThreadDispatcher under
 * ServiceClient's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {

    final ServiceClient client;

    MessageHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        ThreadDispatcher.dispatch(ServiceClient.TAG, new MessageTask(this, msg));
    }

    /**
     * Static bridge that lets package code reach Handler's own handleMessage, which this class's
     * override bypasses.
     */
    static void superHandleMessage(MessageHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    // Exposes Handler's default message handling.
    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
