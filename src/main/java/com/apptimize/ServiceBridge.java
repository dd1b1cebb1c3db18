/*
 * Routes messages between the app's processes from inside the service process. Messages arrive
 * through RouterHandler on MessageLooper's thread. A handshake stores the sender's reply messenger
 * under its process id, and forwarded messages go to a snapshot of those messengers. The clients
 * map is guarded by its own lock.
 */
package com.apptimize;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

// The router in the process that runs ApptimizeService: each process's ServiceClient registers its reply
// messenger with a handshake (what 2); events (1) and checksums (3) go to every registered process but
// the sender. Bundle keys are the hidden ones ServiceClient uses.
class ServiceBridge implements MessageRouter {
    static final String TAG = ServiceBridge.class.getSimpleName();

    private final Messenger messenger;
    private final Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();

    ServiceBridge(SdkState sdkState, Context context, ErrorListener errorListener) {
        messenger = new Messenger(new RouterHandler(this, MessageLooper.getInstance().getLooper()));
        // Publishes the state into ApptimizeService's static field.
        ApptimizeService.sdkState = sdkState;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void routeMessage(Message message) {
        switch (message.what) {
            case 2:
                // A handshake without a reply messenger is ignored, and a repeat from the same id
                // replaces the stored messenger.
                if (message.replyTo != null) {
                    synchronized (clients) {
                        clients.put(message.getData().getInt(""), message.replyTo);
                    }
                }
                break;
            case 1:
            case 3:
                sendMessage(message);
                break;
            default:
                break;
        }
    }

    @Override
    public void sendMessage(Message message) {
        int sender = message.getData().getInt("");
        Map<Integer, Messenger> targets;
        synchronized (clients) {
            // Copying under the lock lets the sends run unlocked, and lets registration or removal
            // happen during the loop.
            targets = new HashMap<Integer, Messenger>(clients);
        }
        for (Map.Entry<Integer, Messenger> client : targets.entrySet()) {
            if (client.getKey() == sender) {
                continue;
            }
            try {
                // Each target gets its own copy from Message.obtain rather than the message that
                // was passed in.
                client.getValue().send(Message.obtain(message));
            } catch (DeadObjectException e) {
                synchronized (clients) {
                    clients.remove(client.getKey());
                }
            } catch (RemoteException e) {
                ApptimizeLogger.errorFixedTagThrowable(TAG, String.valueOf(client.getKey()), e);
            }
        }
    }

    // Sends a component's checksum to every process.
    @Override
    public void recordTime(String id, long value) {
        Message message = Message.obtain();
        message.what = 3;
        message.getData().putString("", id);
        message.getData().putLong("", value);
        sendMessage(message);
    }
}
