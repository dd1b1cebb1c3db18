/*
 * Drives one transport connection through a state machine guarded by this object's monitor.
 * connect moves it out of STOPPED and starts the host task scheduler. Transport callbacks arrive
 * through the inner TransportListener. Each loss or aborted connect goes to scheduleReconnect,
 * which, unless STOPPED, arms a three-second timer. Outgoing JSON is gzipped and sent as bytes;
 * incoming text or gzipped binary frames reach the SessionListener only while CONNECTED. shutdown
 * returns to STOPPED, after which late callbacks wind down instead of reconnecting.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection that exchanges JSON messages over a transport and schedules a
 * reconnect after the connection is lost.
 */
public class ApptimizeConnection {
    static final String TAG = ApptimizeConnection.class.getSimpleName();
    private final String url;

    /**
     * Created once in the constructor; each reconnect attempt reuses it through connect in onOpen.
     */
    private final Transport connection;
    final OneShotTimer startTimer;
    private final SessionListener listener;
    private final HostContext scheduler;
    private final EventCallback reconnectTask;
    private final TimerFactory timerFactory;

    /**
     * Holds at most one pending reconnect: scheduleReconnect cancels the previous timer before
     * replacing it.
     */
    Timer reconnectTimer = null;
    ConnectionState state = ConnectionState.STOPPED;
    /**
     * Keeps repeated failures while CONNECTING to one log line; onReady clears it after a
     * successful connect.
     */
    private boolean failureReported = false;

    /**
     * Begins a transport connect. RECONNECT_PENDING is the expected state and others only add a
     * warning, except STOPPED, which returns so a shut-down connection is not reopened.
     */
    final void onOpen() {
        synchronized(this) {
            if (state != ConnectionState.RECONNECT_PENDING) {
                ApptimizeLogger.warningQuiet(TAG, messages[11] + state);
            }

            if (state == ConnectionState.STOPPED) {
                ApptimizeLogger.debugQuiet(TAG, messages[12]);
                return;
            }

            // State changes before connect so any callback it triggers sees CONNECTING.
            state = ConnectionState.CONNECTING;
            connection.connect();
        }
    }

    public ApptimizeConnection(String url, ConnectionFactory connectionFactory,
            SessionListener listener, HostContext scheduler) {

        reconnectTask = new ReconnectTask(this);

        this.url = url;
        this.listener = listener;
        this.scheduler = scheduler;
        this.timerFactory = scheduler.getTimerFactory();

        List<Pair<String, String>> headers = Collections.emptyList();
        this.connection = connectionFactory.create(URI.create(url), new TransportListener(), headers);
        this.startTimer = scheduler.getTimerFactory().createJob(new StartTasksTask(this));
    }

    public synchronized boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only valid from STOPPED; a second call logs a warning and changes nothing.
     */
    public synchronized void connect() {
        if (state != ConnectionState.STOPPED) {
            ApptimizeLogger.warningQuiet(TAG, messages[5]);
            return;
        }

        state = ConnectionState.STARTED;
        startTasks();
    }

    public synchronized void disconnect() {
        if (state == ConnectionState.STOPPED) {
            return;
        }

        if (state == ConnectionState.CONNECTING) {
            DebugFileLog.close();
            state = ConnectionState.DISCONNECTING;

            // A disconnect during a connect attempt goes through scheduleReconnect: logFailure
            // stays quiet for DISCONNECTING, then the state becomes RECONNECT_PENDING and a new
            // timer is armed.
            scheduleReconnect(messages[13]);
            return;
        }

        if (state == ConnectionState.CONNECTED) {
            DebugFileLog.close();
            state = ConnectionState.DISCONNECTING;
            // DISCONNECTING is set first so a late onReady returns early and transport errors are
            // logged only at debug level.
            connection.disconnect();
            return;
        }

        // STARTED, RECONNECT_PENDING and DISCONNECTING fall through to here and only log.
        ApptimizeLogger.debugQuiet(TAG, messages[14]);
    }

    /**
     * Unlike disconnect, works from any state. STOPPED then makes onOpen return, onReady close the
     * transport and scheduleReconnect stop the tasks.
     */
    public synchronized void shutdown() {
        DebugFileLog.close();
        connection.disconnect();

        state = ConnectionState.STOPPED;
    }

    public void send(JSONObject message) {
        // Only the state check holds the monitor; compression and the transport send run without
        // it.
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLogger.warningQuiet(TAG, messages[7] + message.toString());
                return;
            }
        }

        DebugFileLog.logData("", message);
        try {
            // The JSON text is gzipped and sent as a binary frame; an IOException is logged and
            // the message dropped.
            byte[] bytes = CryptoUtils.gzip(message.toString());
            connection.send(bytes);
        } catch (IOException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, messages[6], e);
        }
    }

    /**
     * Installs reconnectTask in the host's task scheduler and starts it; connect calls this after
     * leaving STOPPED.
     */
    final void startTasks() {
        scheduler.getTaskScheduler().setTask(reconnectTask);
        scheduler.getTaskScheduler().start();
    }

    final void stopTasks() {
        scheduler.getTaskScheduler().stop();
    }

    private class TransportListener implements ConnectionListener {
        public void onConnected() {
            onReady();
        }

        public void onDisconnected() {
            scheduleReconnect(messages[10]);
        }

        public void onTextMessage(String payload) {
            handleTextMessage(payload);
        }

        public void onBinaryMessage(byte[] payload) {
            handleBinaryMessage(payload);
        }

        public void onError(Exception e) {
            handleError(e);
        }
    }
    
    
    /**
     * Completes a connect. STOPPED closes the transport again, DISCONNECTING ignores it, and any
     * state other than CONNECTING still connects after a warning.
     */
    final void onReady() {
        synchronized (this) {
            if (state == ConnectionState.STOPPED) {
                connection.disconnect();
                return;
            }

            if (state == ConnectionState.DISCONNECTING) {
                return;
            }

            if (state != ConnectionState.CONNECTING) {
                ApptimizeLogger.warningQuiet(TAG, messages[4] + state);
            }
            failureReported = false;
            state = ConnectionState.CONNECTED;
            DebugFileLog.enable();
        }

        // Logging and the listener call happen after the monitor is released.
        ApptimizeLogger.debugFixedQuiet(TAG, messages[3]);
        listener.onConnected();
    }


    private void handleTextMessage(String payload) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLogger.debugQuiet(TAG, messages[16] + payload);
                return;
            }
        }
        JSONObject message = null;
        try {
            message = new JSONObject(payload);
            DebugFileLog.logData("", message);
            // The listener call sits inside the try, so a JSONException it throws is logged the
            // same way as a parse failure.
            listener.onMessage(message);
        } catch (JSONException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, messages[15] ,e);
        }
    }

    private void handleBinaryMessage(byte[] payload) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLogger.debugQuiet(TAG, messages[1]);
                return;
            }
        }
        
        try {
            // Binary frames are gunzipped to text before parsing; decompression failures and bad
            // JSON get separate log messages.
            JSONObject message = new JSONObject(CryptoUtils.gunzip(payload));
            DebugFileLog.logData("", message );
            listener.onMessage(message);
        } catch (IOException e) {
            ApptimizeLogger.errorQuiet(TAG, messages[0]);
        } catch (JSONException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, messages[2], e);
        }
    }

    /**
     * Always calls listener.onConnectionLost through the finally, even when a STOPPED state only
     * stops the tasks.
     */
    final void scheduleReconnect(final String overrideMessage) {
        try {
            synchronized (this) {
                if (state == ConnectionState.STOPPED) {
                    stopTasks();
                    return;
                }

                logFailure();

                state = ConnectionState.RECONNECT_PENDING;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = timerFactory.createTimer();
                reconnectTimer.schedule(new ReconnectTimerTask(this), 3000);
            }
        } finally {
            listener.onConnectionLost();
        }
    }

    /**
     * Logs one warning per failure run. Example: two failed attempts while CONNECTING log once,
     * since the first sets failureReported and the second returns early; a loss from any other
     * active state logs every time with the other prefix.
     */
    private synchronized void logFailure() {
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.STOPPED) {
            return;
        }

        if (failureReported && state == ConnectionState.CONNECTING) {
            return;
        }

        failureReported = true;

        String msg;
        if (state == ConnectionState.CONNECTING) {
            msg = messages[10];
        } else {
            msg = messages[9];
        }
        ApptimizeLogger.warningFixedQuiet(TAG, msg + messages[8]);
    }

    /**
     * Errors while DISCONNECTING or STOPPED are debug-only, a connect-phase error warns once per
     * failure run, and errors in any other state are logged with the throwable.
     */
    private synchronized void handleError(Exception error) {
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.STOPPED) {
            ApptimizeLogger.debugQuietThrowable(TAG, messages[19], error);
            return;
        }

        if (state == ConnectionState.CONNECTING) {
            if (failureReported) {
                return;
            }

            failureReported = true;
            ApptimizeLogger.warningFixedQuiet(TAG, messages[18]);
            return;
        }

        ApptimizeLogger.errorFixedQuietThrowable(TAG, messages[17], error);
    }

    /**
     * Log text indexed by position, filled once by the static initializer.
     */
    private static final String[] messages;

    static {
        // Each literal is masked with a repeating five-value XOR key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // A do-while runs its body once before testing, so this guard keeps a zero-length
            // literal from indexing position 0.
            if (chars.length > 0)
            do {
                int mask;
                // The mask cycles with the character position mod 5, e.g. position 7 uses case 2.
                switch (position % 5) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }
}
