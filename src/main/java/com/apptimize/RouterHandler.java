/*
 * Handler bound to the given looper, so every message is handled on that looper's thread and
 * passed unchanged to ServiceBridge.routeMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the messages sent to ApptimizeService's messenger.
class RouterHandler extends Handler {
    final ServiceBridge router;

    RouterHandler(ServiceBridge router, Looper looper) {
        super(looper);
        this.router = router;
    }

    @Override
    public void handleMessage(Message msg) {
        router.routeMessage(msg);
    }
}
