/*
 * An immutable snapshot that round-trips through JSON: fromJson rebuilds it, getValues writes it
 * back under the same keys, and null strings and a null fetch time become JSON null. The
 * with-methods return changed copies, so a holder must store the copy for a change to take effect.
 * Several accessors return the same field under different names: getEvent, getRequest and getData
 * all return request, getDeviceKey returns eventType, getHash returns environment, getId returns
 * fetchTime, and getVersion returns origin.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored meta-state: the metadata document in use with where, when and for whom it was applied.
 */
class ConfigView {
    // hidden JSON keys: environment, event name, event type, session, request, custom ids, origin, running, fetch time
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", ""};

    private final String environment;
    private final String eventName;
    private final String eventType;
    private final int sessionId;
    private final MetadataDocument request;
    /**
     * Held unmodifiable and copied on construction, so neither the caller's set nor a set returned
     * by getCustomIds can change this snapshot.
     */
    private final Set<Long> customIds;
    private final String origin;
    private final boolean running;
    /**
     * The public constructor always leaves this null; only withFetchTime sets it.
     */
    private final Long fetchTime;

    ConfigView(String environment, String eventName, String eventType, int sessionId, MetadataDocument request, Set<Long> customIds, String origin, boolean running) {
        this(environment, eventName, eventType, sessionId, request, customIds, origin, running, null);
    }

    private ConfigView(String environment, String eventName, String eventType, int sessionId, MetadataDocument request, Set<Long> customIds, String origin, boolean running, Long fetchTime) {
        this.environment = environment;
        this.eventName = eventName;
        this.eventType = eventType;
        this.sessionId = sessionId;
        this.request = request;
        // Copying before wrapping keeps later changes to the passed set from leaking in; a null
        // set throws here.
        this.customIds = Collections.unmodifiableSet(new HashSet<Long>(customIds));
        this.origin = origin;
        this.running = running;
        this.fetchTime = fetchTime;
    }

    static ConfigView fromJson(JSONObject json, HostContext env) {
        Set<Long> customIds = new HashSet<Long>();
        // Custom ids, session, request and running are required, and a missing key throws
        // JSONException, which ConfigHolder.read turns into no state.
        JSONArray idsJson = json.getJSONArray(KEYS[5]);
        for (int i = 0; i < idsJson.length(); i++) {
            // Duplicate ids collapse into a single entry.
            customIds.add(idsJson.getLong(i));
        }
        // optString with a null default keeps absent strings from throwing, and isNull treats both
        // a missing key and JSON null as no fetch time.
        return new ConfigView(json.optString(KEYS[0], null), json.optString(KEYS[1], null), json.optString(KEYS[2], null),
                json.getInt(KEYS[3]), Metadata.fromJson(json.getJSONObject(KEYS[4]), env), customIds,
                json.optString(KEYS[6], null), json.getBoolean(KEYS[7]),
                json.isNull(KEYS[8]) ? null : json.getLong(KEYS[8]));
    }

    JSONObject getValues() {
        JSONObject json = new JSONObject();
        // Nulls are written as JSONObject.NULL because putting a Java null would remove the key
        // instead, and fromJson's required-key reads would then fail.
        json.put(KEYS[0], environment != null ? environment : JSONObject.NULL);
        json.put(KEYS[1], eventName != null ? eventName : JSONObject.NULL);
        json.put(KEYS[2], eventType != null ? eventType : JSONObject.NULL);
        json.put(KEYS[3], sessionId);
        // request must be non-null, or this throws.
        json.put(KEYS[4], request.toJson());
        // The array follows HashSet iteration order, so the order of ids in the output is not
        // stable.
        json.put(KEYS[5], new JSONArray(customIds));
        json.put(KEYS[6], origin != null ? origin : JSONObject.NULL);
        json.put(KEYS[7], running);
        json.put(KEYS[8], fetchTime != null ? fetchTime : JSONObject.NULL);
        return json;
    }

    MetadataDocument getEvent() {
        return request;
    }

    MetadataDocument getRequest() {
        return request;
    }

    MetadataDocument getData() {
        return request;
    }

    String getEventName() {
        return eventName;
    }

    String getEventType() {
        return eventType;
    }

    /** The digest of the document, sent back to the server when it is fetched again. */
    String getDeviceKey() {
        return eventType;
    }

    /** The environment (app key) the document was applied for. */
    String getHash() {
        return environment;
    }

    /** When the document was last fetched, or null. */
    Long getId() {
        return fetchTime;
    }

    /** A copy the caller may change. */
    Set<Long> getCustomIds() {
        return new HashSet<Long>(customIds);
    }

    ConfigView withCustomIds(Set<Long> ids) {
        // The ids pass through the constructor, which copies them, so the caller may keep changing
        // its own set.
        return new ConfigView(environment, eventName, eventType, sessionId, request, ids, origin, running, fetchTime);
    }

    /**
     * Boxes the primitive, so getId never returns null on the copy.
     */
    ConfigView withFetchTime(long fetchTime) {
        return new ConfigView(environment, eventName, eventType, sessionId, request, customIds, origin, running, fetchTime);
    }

    /** The SDK version that stored this state. */
    String getVersion() {
        return origin;
    }

    String getOrigin() {
        return origin;
    }

    /** The order of the document in use: its time. */
    Header getHeader() {
        // Uses the document's time as the sequence number and builds a new Header on each call.
        return new Header(request.getTime());
    }

    boolean isRunning() {
        return running;
    }

    static final class Header {
        private final int sequenceNumber;

        Header(int sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
        }

        int getSequenceNumber() {
            return sequenceNumber;
        }
    }
}
