/*
 * Implementations hand out a Messenger, route and send Android Messages, and record a long value
 * under a string id.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// Passes the SDK's messages between the app's processes.
interface MessageRouter {
    Messenger getMessenger();

    void routeMessage(Message message);

    void sendMessage(Message message);

    void recordTime(String id, long value);
}
