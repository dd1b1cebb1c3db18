package com.apptimize;

import android.os.Message;

class SendMetricTask extends SendEventTask {
    SendMetricTask(ServiceBridge2 bridge, Message message) {
        super(bridge, message);
    }
}
