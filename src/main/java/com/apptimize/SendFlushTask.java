package com.apptimize;

import android.os.Message;

class SendFlushTask extends SendEventTask {
    SendFlushTask(ServiceBridge2 bridge, Message message) {
        super(bridge, message);
    }
}
