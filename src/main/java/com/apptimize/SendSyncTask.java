/*
 * Same behaviour as SendEventTask under a separate type; the message goes to
 * ServiceClient.sendMessage.
 */
package com.apptimize;

import android.os.Message;

class SendSyncTask extends SendEventTask {
    SendSyncTask(ServiceClient bridge, Message message) {
        super(bridge, message);
    }
}
