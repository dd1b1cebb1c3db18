/*
 * Adds nothing to SendEventTask; run sends the message through the given ServiceClient.
 */
package com.apptimize;

import android.os.Message;

class SendShutdownTask extends SendEventTask {
    SendShutdownTask(ServiceClient bridge, Message message) {
        super(bridge, message);
    }
}
