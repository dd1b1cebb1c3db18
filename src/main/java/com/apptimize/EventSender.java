/*
 * Declares the sender's operations: sending a built request in a SendMode, uploading JSON batches
 * over a given connection, and pausing, resuming, flushing or disabling sending.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Writes requests to the pending store and takes back the ones an upload did not deliver.
 */
interface EventSender {
    void setUserId(String userId);

    void flush();

    void resume();

    void pause();

    boolean isDisabled();

    void disable();

    void upload(List<JSONObject> data, HttpURLConnection connection);

    void send(RequestBuilder<?, ?> request, SendMode sendMode);
}
