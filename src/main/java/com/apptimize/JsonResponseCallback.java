/*
 * Relays the outcome of a config fetch request to ConfigManager. A parsed JSON response is passed
 * on together with the connection and the task's urlsHash, then an info message is logged.
 * Failure, cancellation and error each log a fixed message and end the fetch through
 * fetchFinished.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Callback for the JSON responses of a RequestTask.
 */
class JsonResponseCallback implements ResponseCallback<JSONObject> {

    private static final String[] messages = {decode(""), decode(""), decode(""), decode("")};

    /**
     * Kept only so onSuccess can pass its urlsHash along with the response.
     */
    final RequestTask task;

    JsonResponseCallback(RequestTask task) {
        this.task = task;
    }

    // Decodes a string hidden by a repeating five-character XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 36;
                    break;
            }
            // XOR is its own inverse, so applying the same positional key to an encoded character
            // restores the original.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        // The response is handled before the success message is logged, so the log line follows
        // processing.
        ConfigManager.processResponse(response, connection, task.urlsHash);
        ApptimizeLogger.infoFixedTag(ConfigManager.TAG, messages[2]);
    }

    @Override
    public void onFailure() {
        ApptimizeLogger.warningFixedTag(ConfigManager.TAG, messages[1]);
        // Failure reports false to fetchFinished, whereas onCancel and onError both pass true.
        ConfigManager.fetchFinished(false);
    }

    @Override
    public void onCancel() {
        ApptimizeLogger.verboseFixedTag(ConfigManager.TAG, messages[3]);
        ConfigManager.fetchFinished(true);
    }

    @Override
    public void onError() {
        ApptimizeLogger.verboseFixedTag(ConfigManager.TAG, messages[0]);
        ConfigManager.fetchFinished(true);
    }

}
