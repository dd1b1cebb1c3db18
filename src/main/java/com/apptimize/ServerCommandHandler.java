/*
 * Connects the app to a server: the constructor builds an ApptimizeConnection, handleCommand
 * routes each server command object to the settings store, the config manager or the delegate by
 * its command string, and the send methods write JSON messages back. Connecting depends on three
 * flags (stopped, disabled, suspended) and happens only when all three are clear. Events passed to
 * enqueueEvent wait in a bounded queue until one server command turns flushing on and drains them.
 * From then on they are sent at once. Every message key and log text is read by index from the
 * STRINGS table built in the static block.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles commands received from the server and sends events to it.
 */
@SuppressWarnings({"TryFinallyCanBeTryWithResources", "SameParameterValue", "WeakerAccess", "EmptyMethod"})
public class ServerCommandHandler implements EventSink {
    static boolean enabled;
    // Assigned in the static block after the table is built, and used as the logger tag for every
    // message here.
    static final String TAG;

    // Read by fixed index throughout the class, so each entry must stay at the same position as
    // its source in the encoded array.
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Same length as the source array, so each index maps one to one.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        TAG = ServerCommandHandler.class.getSimpleName();
    }

    /**
     * Strings are stored XOR-masked with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters: indexes 0, 5 and 10 use the case 0 value,
            // while index 7 uses the case 2 value because 7 % 5 == 2. Applying the same XOR twice
            // gives back the input.
            switch (index % 5) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 64;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled canonical instance, though handleCommand still compares
        // commands with equals.
        return new String(chars).intern();
    }

    // Feeds the values used to build batch requests and key lists, and gets a data listener for
    // this handler in the constructor.
    private final DataStore settings;
    private final ConfigManager actionHandler;
    // Not final, and handleCommand uses its own parameter of the same name rather than this field.
    HostContext callback;

    final String appKey;
    final String sessionId;
    final String deviceId;

    // Stays null until setDelegate is called. Most change commands check it and only log an error
    // when it is missing.
    ClientListener delegate;
    final ApptimizeConnection transport;

    // Holds events produced before flushing starts, and is constructed with a capacity argument of
    // 10.
    private final EventQueue<JSONObject> pendingEvents = new EventQueue<>(10);

    // Read and written only through synchronized accessors, so a value set in handleCommand is
    // visible to enqueueEvent callers on other threads.
    private boolean flushing = false;
    private synchronized void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }
    private synchronized boolean isFlushing() {
        return this.flushing;
    }

    // Lets code that holds a handler reference reach the private instance setter.
    static void setFlushing(ServerCommandHandler handler, boolean flushing) {
        handler.setFlushing(flushing);
    }

    // Starts true, so a new handler does not connect until setSuspended(false) is called.
    private boolean suspended = true;
    private boolean disabled;
    // Nothing in this class clears it once stop sets it, so connecting is refused for the rest of
    // the handler's life.
    private boolean stopped = false;

    public ServerCommandHandler(String key, String sessionId, String deviceId, String apiBaseUrl,
                                ConnectionFactory connectionFactory,
                                DataStore settings,
                                ConfigManager actionHandler,
                                HostContext callback,
                                boolean disabled) {
        this.appKey = key;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        // ClientCallback is given this handler, which is how transport callbacks reach back here.
        this.transport = new ApptimizeConnection(apiBaseUrl, connectionFactory, new ClientCallback(this), callback);
        this.settings = settings;
        this.actionHandler = actionHandler;
        this.callback = callback;
        this.disabled = disabled;
        // Registered after every field is assigned, so any callback from the store finds the
        // handler fully set up.
        this.settings.addDataListener(new SettingsObserver(this));
    }

    /**
     * Connect, if automatic reconnection is appropriate.
     */
    public synchronized void connectIfReady() {
        // Uses the same three gates as connectIfAllowed, and all of them must be clear.
        if (stopped) return;
        if (disabled) return;
        if (suspended) return;

        transport.connect();
    }

    /**
     * Attach to the source of the activity phases.
     * @param lifecycle the source of the activity phases
     */
    public void attach(ActivityPhaseSource lifecycle) {
        lifecycle.addListener(new ForegroundObserver(this));
    }

    /**
     * Sets the client delegate.
     */
    public void setDelegate(ClientListener delegate) {
        this.delegate = delegate;
    }

    // Suspending always shuts the connection down, even when already suspended. Resuming connects
    // only if the handler is neither stopped nor disabled.
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            shutdownConnection();
        } else {
            connectIfAllowed();
        }
    }

    public synchronized void setDisabled(boolean disabled) {
        // Unlike setSuspended, this returns early when the value is unchanged, so it never shuts
        // down or connects twice.
        if (this.disabled == disabled) return;
        this.disabled = disabled;
        if (disabled) {
            shutdownConnection();
        } else {
            connectIfAllowed();
        }
    }

    public synchronized void stop() {
        // Once the flag is set, connectIfReady, setSuspended(false) and setDisabled(false) all
        // return without connecting.
        stopped = true;
        shutdownConnection();
    }

    /**
     * Disconnects from the server.
     */
    private void shutdownConnection() {
        transport.shutdown();
    }

    private synchronized void connectIfAllowed() {
        if (stopped) return;
        if (disabled) return;
        if (suspended) return;

        transport.connect();
    }

    /**
     * Handles a command received from the server.
     */
    public void handleCommand(JSONObject result, HostContext callback) {
        // optString returns a default instead of throwing when the key is absent.
        final String command = result.optString(STRINGS[32]);

        if (command == null) {
            ApptimizeLogger.warning(TAG, STRINGS[21]);
            transport.disconnect();
            return;
        } else if (command.equals(STRINGS[35])) {
            // The refresh is scheduled before the delegate hears that settings changed.
            settings.scheduleRefresh();
            if (delegate != null) delegate.onSettingsChanged();
        } else if (command.equals(STRINGS[42])) {
            handleLog(result);
        } else if (command.equals(STRINGS[49])) {
            rejectCommand(result);
        } else if (command.equals(STRINGS[44])) {
            refreshConfig();
        } else if (command.equals(STRINGS[38])) {
            // ignore
        } else if (command.equals(STRINGS[39])) {
            actionHandler.refreshState();
        } else if (command.equals(STRINGS[28])) {
            // When there is no delegate, this and the other change commands only log an error. The
            // command is dropped and the connection kept.
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[37]);
            } else {
                delegate.applyChange(result);
            }
        } else if (command.equals(STRINGS[27])) {
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[36]);
            } else {
                delegate.revertChange(result);
            }
        } else if (command.equals(STRINGS[33])) {
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[25]);
            } else {
                delegate.updateChange(result);
            }
        } else if (command.equals(STRINGS[43])) {
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[26]);
            } else {
                delegate.removeChange(result);
            }
        } else if (command.equals(STRINGS[22])) {
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[30]);
            } else {
                // Unlike the other change commands, this one also notifies the delegate that
                // settings changed after adding.
                delegate.addChange(result);
                delegate.onSettingsChanged();
            }
        } else if (command.equals(STRINGS[29])) {
            // The flag is set before the queue is drained, so events enqueued from now on go
            // straight to sendEvent.
            setFlushing(true);
            Session.finish();
            // send the events queued while not flushing
            drainQueue();
        } else if (command.equals(STRINGS[31])) {
            if (delegate == null) {
                ApptimizeLogger.error(TAG, STRINGS[45]);
            } else {
                delegate.clearChange(result);
            }
        } else if (command.equals(STRINGS[48])) {
            try {
                // Uses the callback parameter. A missing nested object makes getJSONObject throw
                // JSONException, which is logged below. The batch is stored before it is sent.
                EventBatch batch = EventBatch.fromJson(result.getJSONObject(STRINGS[40]), callback);
                settings.setEventBatch(batch);
                // The request config is built from the store's values as they are when this
                // command arrives.
                sendBatch(batch.getEvents(), new RequestConfig(settings.getSettings(), settings.getDeviceProperties(),
                        settings.getUserAttributes(), settings.getFeatureFlags(), settings.getEventLogs(),
                        settings.getRecordedKeys(), ServerSettingsValues.DEFAULT, -1));
            } catch (ApptimizeException e) {
                ApptimizeLogger.errorThrowable(TAG, STRINGS[20], e);
            } catch (JSONException e) {
                ApptimizeLogger.errorThrowable(TAG, STRINGS[52], e);
            }
        } else if (command.equals(STRINGS[24])) {
            sendKeys();
        } else if (command.equals(STRINGS[34])) {
            // Only a code of 8 stops the handler for good. Any other value, including an absent
            // one (optInt yields 0), just disconnects without setting stopped, so connectIfReady
            // can still connect later.
            if (result.optInt(STRINGS[50]) == 8) {
                stop();
                String endpoint = "";
                // The endpoint suffix is added to the log only when the transport URL differs from
                // the table entry.
                if (!STRINGS[46].equals(transport.getUrl())) {
                    endpoint = STRINGS[19] + transport.getUrl();
                }
                ApptimizeLogger.info(TAG, STRINGS[47] + endpoint + STRINGS[23]);
            } else {
                ApptimizeLogger.debug(TAG, STRINGS[51] + result);
                transport.disconnect();
            }
        } else {
            // An unrecognised command is logged with its full payload, and the connection is
            // dropped.
            ApptimizeLogger.debug(TAG, STRINGS[41] + result);
            transport.disconnect();
        }
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Wraps an event and sends it to the server.
     */
    public void sendEvent(JSONObject event) {
        // Sends at once whatever the flushing state is. enqueueEvent is the gated path.
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(STRINGS[64], STRINGS[62]);
            wrapper.put(STRINGS[63], event);
            transport.send(wrapper);
        } catch (JSONException err) {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[61], err);
        }
    }

    public void enqueueEvent(JSONObject event) {
        // For example, a notification built before the flush command waits in pendingEvents, while
        // one built after it goes out immediately.
        if (isFlushing())
            sendEvent(event);
        else
            pendingEvents.add(event);
    }

    private void drainQueue() {
        // Each drained event is wrapped by sendEvent separately, in the order drain returns them.
        for (JSONObject evt : pendingEvents.drain()) sendEvent(evt);
    }


    /**
     * Logs a message sent by the server.
     */
    public void handleLog(JSONObject result) {
        try {
            // getString throws when the key is missing, so that case is logged as an error
            // instead.
            ApptimizeLogger.verbose(TAG, STRINGS[10] + result.getString(STRINGS[12]));
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[11], e);
        }
    }

    private void rejectCommand(JSONObject result) {
        // Nothing in handleCommand catches this, so the exception reaches whoever called
        // handleCommand.
        throw new UnsupportedOperationException(STRINGS[0]);
    }

    private void refreshConfig() {
        settings.scheduleRefresh();
    }

    @SuppressWarnings({"unused", "deprecation"})
    public void onEvent(String eventName, TargetFilter eventType, Map<String, Object> bag) {
        // Builds a typed event and sends it straight through sendEvent, skipping the pending
        // queue.
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put(STRINGS[13], STRINGS[16]);
            wrapper.put(STRINGS[18], eventName);
            wrapper.put(STRINGS[14], eventType.getKey());
            wrapper.put(STRINGS[17], new JSONObject(bag));
            sendEvent(wrapper);
        } catch (JSONException err) {
            ApptimizeLogger.warning(TAG, STRINGS[15]);
        }
    }

    public void sendNotification(String trigger) {
        try {
            JSONObject json = new JSONObject();
            json.put(STRINGS[2], STRINGS[3]);
            json.put(STRINGS[1], trigger);
            // Unlike onEvent, notifications go through enqueueEvent, so they are held until
            // flushing starts.
            enqueueEvent(json);
        } catch (JSONException err) {
            ApptimizeLogger.warning(TAG, STRINGS[4]);
        }
    }

    @SuppressWarnings("deprecation")
    public void onElapsed(long amount) {
        try {
            JSONObject json = new JSONObject();
            json.put(STRINGS[9], STRINGS[5]);
            json.put(STRINGS[6], amount);
            // Uses the same queued path, and the debug file line is written only after the enqueue
            // succeeds.
            enqueueEvent(json);
            DebugFileLog.logMessage(STRINGS[8]);
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, STRINGS[7]);
        }
    }

    @SuppressWarnings("deprecation")
    public void sendBatch(List<MetricEvent> metrics, RequestConfig requestConfig) {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put(STRINGS[65], STRINGS[66]);

            JSONArray metricEvents = new JSONArray();
            // Metrics without an experiment id are skipped. Three metrics with one null id give
            // two array items, and an empty list still sends a wrapper holding an empty array.
            for (MetricEvent metric : metrics) {
                Long experimentId = metric.getExperimentId();
                if (experimentId == null) {
                    continue;
                }
                metricEvents.put(new BatchItemJson(this, experimentId, metric, requestConfig));
            }
            wrapper.put(STRINGS[68], metricEvents);

            sendEvent(wrapper);
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, STRINGS[67]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put(STRINGS[58], STRINGS[57]);
            JSONArray keyEventList = new JSONArray();
            // Sends only the keys of the attributes that pass the dashboard filter, without their
            // values. It goes through transport.send directly, so sendEvent's wrapper is not
            // added.
            for (String key : settings.getAttributesFor(ValueMap.dashboardFilter()).keySet()) {
                keyEventList.put(key);
            }
            wrapper.put(STRINGS[60], keyEventList);

            transport.send(wrapper);
        } catch (JSONException err) {
            ApptimizeLogger.warning(TAG, STRINGS[59]);
        }
    }

    @SuppressWarnings({"WeakerAccess", "deprecation", "unused"})
    public void sendVariables() {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put(STRINGS[53], STRINGS[54]);

            JSONArray variableList = new JSONArray();

            // Walks every list in the registry, pairing each variable with its key and default
            // value.
            for (List<ApptimizeVar> variables : VariableRegistry.all().values()) {
                for (ApptimizeVar variable : variables) {
                    String key = VariableAccessor.getKey(variable);
                    Object defaultValue = VariableAccessor.getDefaultValue(variable);
                    variableList.put(new VariableJson(this, variable, key, defaultValue));
                }
            }
            wrapper.put(STRINGS[55], variableList);

            // Sent directly like sendKeys, so no event wrapper is added.
            transport.send(wrapper);
        } catch (JSONException err) {
            ApptimizeLogger.warning(TAG, STRINGS[56]);
        }
    }
}
