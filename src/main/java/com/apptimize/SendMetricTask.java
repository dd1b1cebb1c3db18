/*
 * Inherits SendEventTask as it is: run passes the message to ServiceClient.sendMessage.
 */
package com.apptimize;

import android.os.Message;

class SendMetricTask extends SendEventTask {
    SendMetricTask(ServiceClient bridge, Message message) {
        super(bridge, message);
    }
}
