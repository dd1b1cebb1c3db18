/*
 * Links an Android bound-service connection to a ServiceClient. On connect it wraps the binder in
 * a Messenger, stores it as client.remote and then sends the handshake. On disconnect it logs an
 * error naming the component and resets the client's connection.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Implementation class of ServiceConnection for bound service.
 */
class MessengerServiceConnection implements ServiceConnection {
    private static final String logPrefix = decode("");
    final ServiceClient client;

    MessengerServiceConnection(ServiceClient client) {
        this.client = client;
    }

    // Decodes a string hidden by a repeating five-character XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled copy, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        // Assigned before sendHandshake, so the client already holds the new Messenger when the
        // handshake is sent.
        client.remote = new Messenger(service);
        client.sendHandshake();
    }

    public void onServiceDisconnected(ComponentName className) {
        // The component name is appended to the decoded prefix to identify which service was lost.
        ApptimizeLogger.errorFixedTag(ServiceClient.TAG, logPrefix + className);
        client.resetConnection();
    }
}
