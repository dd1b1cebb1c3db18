/*
 * A SendEventTask under another type; the message goes out unchanged through
 * ServiceClient.sendMessage.
 */
package com.apptimize;

import android.os.Message;

class SendFlushTask extends SendEventTask {
    SendFlushTask(ServiceClient bridge, Message message) {
        super(bridge, message);
    }
}
