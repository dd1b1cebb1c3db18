package com.apptimize;

import android.os.Message;

class SendSyncTask extends SendEventTask {
    SendSyncTask(ServiceBridge2 bridge, Message message) {
        super(bridge, message);
    }
}
