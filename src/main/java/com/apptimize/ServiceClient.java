/*
 * Sends this process's session events to ApptimizeService over Android Messenger IPC and handles
 * the update and event messages the service sends back. bind() starts the binding at most once.
 * sendHandshake sends this process's pid with a reply messenger and then releases the latch that
 * sendMessage waits on, so nothing goes out before a handshake has been tried. The logging and
 * lifecycle methods wrap their data in a Message with a numeric what code and queue it as a task
 * on a single-threaded TaskQueue, which keeps messages in submission order. Replies arrive on the
 * shared MessageLooper thread through replyMessenger and reach handleUpdate, which schedules
 * delayed rechecks of changed variables, and handleEvent, which reports variables whose hashes
 * differ.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends SessionSink {
    static final String TAG = ServiceClient.class.getSimpleName();

    /**
     * Used to detect own-process mode, to route messages locally in that mode, and to look up
     * variables by id when replies arrive.
     */
    final SdkState sessionManager;
    final ErrorListener errorListener;
    final Context context;
    /**
     * Captured once at construction; sent in the handshake bundle, in every event bundle and in
     * arg1 of the stop and close messages.
     */
    private final int pid;
    private MessageLooper messageLooper;
    /**
     * Wraps a MessageHandler on MessageLooper's looper, so service replies are handled on that
     * thread and not on the caller's.
     */
    private Messenger replyMessenger;

    EventCallback callback = null;
    /**
     * Null until a connection is established, and set back to null by resetConnection.
     */
    Messenger remote = null;

    /**
     * Guarded by this object's monitor; it keeps bind() from binding twice until resetConnection
     * clears it.
     */
    private boolean bound = false;
    /**
     * Makes reset() queue the shutdown message at most once for the life of this client.
     */
    boolean stopped = false;

    // Counted down once the handshake message has been sent, or its sending has failed;
    // sendMessage waits on it before talking to the remote messenger.
    private CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * A single worker thread, so queued messages are sent one at a time in the order they were
     * added, away from the calling thread.
     */
    private TaskQueue executor = new TaskQueue(Executors.newSingleThreadExecutor());
    
    // Delayed update checks, keyed by variable id
    private Map<String, Future> pendingFutures = new HashMap<String, Future>();

    /**
     * Given to bindService in bind(); it receives the connect and disconnect callbacks for the
     * service.
     */
    private ServiceConnection serviceConnection = new MessengerServiceConnection(this);

    /**
     * Bundle keys and log texts are read from this table by index, for example index 21 for the
     * handshake's pid key.
     */
    private static final String[] strings;

    static {
        // Encoded string table, decoded once when the class is loaded
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Filled in index order, so every encoded entry keeps its index in the decoded table.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    /**
     * XORs each character with one of five masks chosen by its position modulo 5, so the
     * characters at positions 2 and 7 use the same mask (7 % 5 = 2). The result is interned, so
     * equal results share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Must be constructed before any reply can arrive, because replyMessenger is created here and
     * attached to every handshake and stop message.
     */
    public ServiceClient(SdkState sessionManager, Context context, ErrorListener errorListener) {
    
        this.sessionManager = sessionManager;
        this.context = context;
        this.errorListener = errorListener;

        this.pid = android.os.Process.myPid();
        this.messageLooper = MessageLooper.getInstance();
        MessageHandler incomingHandler = new MessageHandler(this, messageLooper.getLooper());
        replyMessenger = new Messenger(incomingHandler);
        if (0 != SdkState.apiVersion) {
            ObscuredClassFactory.toggle = !ObscuredClassFactory.toggle;
        }
    }
    
    /**
     * Clears the remote and replaces the latch, so the next sendMessage binds again and waits for
     * a new handshake rather than finding the old latch already open. Clearing bound lets bind()
     * call bindService again.
     */
    public void resetConnection() {
        this.remote = null;
        this.connectedLatch = new CountDownLatch(1);
        
        synchronized (ServiceClient.this) {
            this.bound = false;
        }
    }

    @Override
    public int getProcessId() {
        return pid;
    }

    @Override
    public void bind() {
        synchronized(ServiceClient.this) {
            if (bound) {
                return;
            }
            bound = true;
        }

        Intent intent = new Intent(context, ApptimizeService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    final void onConnected() {
    }


    /**
     * Waits with no timeout until sendHandshake counts the latch down; an interrupt while waiting
     * surfaces as InterruptedException to sendMessage.
     */
    private void bindAndAwait() throws InterruptedException {
        bind();
        connectedLatch.await();
    }

    /**
     * Sends what code 2 with replyTo set to replyMessenger, so the service has a channel back to
     * this process.
     */
    final void sendHandshake() {
        Bundle bundle = new Bundle();
        bundle.putInt(strings[21], pid);

        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(bundle);

        // The post-decrement test lets the loop run while counter is 3, 2 and 1, which gives at
        // most three sends.
        int counter = 3;

        // Up to three attempts, retrying only when the transaction was too large
        boolean retry = true;
        // Only TransactionTooLargeException sets retry again, after a 30 ms pause; any other
        // RemoteException is logged and ends the loop.
        while(retry && counter-- > 0) {
            retry = false;
            try {
                remote.send(message);
            } catch (RemoteException exception) {
                if (TransactionTooLargeException.class.isAssignableFrom(exception.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        if (0 != SdkState.apiVersion) {
                            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[20], exception);
                        }
                    }
                } else {
                    ApptimizeLogger.errorFixedTagThrowable(TAG, strings[20], exception);
                }
            }
            if (0 != SdkState.apiVersion) {
                break;
            }
        }
        // Counted down whether or not a send succeeded, so callers blocked in sendMessage are
        // released even after a failed handshake.
        connectedLatch.countDown();
    }

    /**
     * Each attempt binds if needed and waits for the handshake before sending. At most three
     * attempts are made, and only for a transaction that was too large; other failures end the
     * loop after one attempt, and the message is not sent.
     */
    final void sendMessage(Message message) {
        int tries = 3;

        // Up to three attempts, retrying only when the transaction was too large
        boolean retry = true;
        while(retry && tries-- > 0) {
            retry = false;
            try {
                bindAndAwait();
                remote.send(message);
            } catch (DeadObjectException ex) {
            	resetConnection();
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        if (0 != SdkState.apiVersion) {
                            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[19], e);
                        }
                    }
                } else {
                	ApptimizeLogger.errorFixedTagThrowable(TAG, strings[19], e);
                }
            } catch (InterruptedException e) {
                ApptimizeLogger.errorFixedTagThrowable(TAG, strings[18], e);
            }
            if (0 != SdkState.apiVersion) {
                break;
            }
        }
    }

    @Override
    public void logEvent(String type, String name,
            long time, Object[] args) {
        
        // Checks the arguments before they go into the bundle with putSerializable, which needs
        // serializable content to cross the process boundary.
        CryptoUtils.verifySerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(strings[17], type);
        bundle.putString(strings[15], name);
        bundle.putLong(strings[13], time);
        bundle.putInt(strings[14], pid);
        bundle.putSerializable(strings[16], args);
        Message message = Message.obtain();
        // What code 1 marks a user event; logSystemEvent uses 3 for metrics.
        message.what = 1;
        message.setData(bundle);

        // In own-process mode the message is handed straight to sessionManager.routeMessage, not
        // through the service binding.
        if (sessionManager.isRunningInOwnProcess()) {
            sessionManager.routeMessage(message);
            if (0 == SdkState.apiVersion) {
                return;
            }
        }

        executor.add(new SendEventTask(this, message));
    }

    @Override
    public void logSystemEvent(String type, String message,
            long time, Object metrics[]) {

        // Built the same way as logEvent, with what code 3 and its own keys; in own-process mode
        // it goes through sessionManager.sendMessage.
        CryptoUtils.verifySerializable(metrics);
        Bundle bundle = new Bundle();
        bundle.putString(strings[9], type);
        bundle.putString(strings[8], message);
        bundle.putLong(strings[7], time);
        bundle.putInt(strings[6], pid);
        bundle.putSerializable(strings[10], metrics);
        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(bundle);

        if(sessionManager.isRunningInOwnProcess()) {
            sessionManager.sendMessage(msg);
            if (0 == SdkState.apiVersion) {
                return;
            }
        }

        executor.add(new SendMetricTask(this, msg));
    }
    
    @Override
    public void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStop() {
        // What code 4 carries this pid in arg1 and the reply messenger, so the service can answer
        // this process.
        Message message = Message.obtain();
        message.what = 4; // onStop
        message.arg1 = android.os.Process.myPid();
        message.replyTo = replyMessenger;
        executor.add(new SendFlushTask(this, message));
    }

    @Override
    public void close() {
        // What code 5 carries the pid in arg1 but no replyTo.
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        executor.add(new SendSyncTask(this, message));
    }

    @Override
    public void reset() {
        // The flag is set before the task is queued, so a second call does nothing; stopped is
        // never cleared here.
        if(!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 6;
            executor.add(new SendShutdownTask(this, message));
        }
    }

    /**
     * Reads the variable id and the value the service saw, then refreshes the local state under
     * that state object's lock. If the values differ, any pending check for the id is cancelled
     * and a RescheduleTask is scheduled 2000 ms later; if they match, the pending check is
     * cancelled and removed. Example: snapshot 5 and a refreshed value of 7 schedule a check in 2
     * s, and a later update where both values are 7 cancels it.
     */
    final void handleUpdate(Message message) {
        Bundle bundle = message.getData();
        String variableId = bundle.getString(strings[12]);
        long snapshotValue = bundle.getLong(strings[11]);
        VariableState variant = sessionManager.getVariable(variableId).getState();
        
        synchronized(variant) {
            variant.refresh();
            long updatedValue = variant.getValue();
            if(snapshotValue != updatedValue) {
                if(pendingFutures.get(variableId) != null) {
                    // cancel(false) does not interrupt a check that is already running; it only
                    // stops one that has not started.
                    pendingFutures.get(variableId).cancel(false);
                }

                Future future = ExecutorHolder.executor.schedule(
                	new RescheduleTask(this, variableId, snapshotValue, updatedValue), 
                	2000L, 
                	TimeUnit.MILLISECONDS
               	);
                pendingFutures.put(variableId, future);
                if (0 == SdkState.apiVersion) {
                    return;
                }
            }
 
            if(pendingFutures.get(variableId) != null) {
                pendingFutures.get(variableId).cancel(false);
                pendingFutures.remove(variableId);
            }
        }
    }

    /**
     * Recomputes the hash locally for the same action and parameters and compares it with the
     * service's hash. On a mismatch it logs both hashes and reports OUT_OF_SYNC to the error
     * listener, except when the action equals table entry 0.
     */
    private void handleEvent(Message message) {
        Bundle bundle = message.getData();
        String id = bundle.getString(strings[4]);
        String action = bundle.getString(strings[5]);
        long eventHash = bundle.getLong(strings[1]);
        Object params[] = (Object[]) bundle.getSerializable(strings[2]);
        long localHash = sessionManager.getVariable(id).computeHash(action, params);
        if(eventHash != localHash && !action.equals(strings[0])) {
            ApptimizeLogger.warning(TAG, String.format(strings[3],
                    action, id, Arrays.toString(params), eventHash, localHash));
            errorListener.report(ErrorCode.OUT_OF_SYNC, new OutOfSyncReport(this, id,
                    action, params, eventHash, localHash));
        }

    }

    /**
     * Static entry point that lets other classes in the package reach the private instance
     * handler.
     */
    static void handleEvent(ServiceClient bridge, Message message) {
        bridge.handleEvent(message);
    }
}
