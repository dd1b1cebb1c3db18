package com.apptimize;

import android.os.Message;

class SendShutdownTask extends SendEventTask {
    SendShutdownTask(ServiceBridge2 bridge, Message message) {
        super(bridge, message);
    }
}
