/*
 * Relays the outcome of a request that yields a set of strings to the callback held by the owner's
 * parent, keyed by the parent's url. Success logs the set and passes it on through onResult.
 * Failure, error and cancellation each log their own message, and all three end in onFailure with
 * the same url, so the downstream callback sees them as one outcome.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class StringSetCallback implements ResponseCallback<Set<String>> {
    private static final char[] KEY = {92, 110, 36, 27, 67};
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Only the owner's parent is read, for its url and its callback.
     */
    final StatusRequest owner;
    StringSetCallback(StatusRequest statusMgr) {
        this.owner = statusMgr;
    }

    // Reverses the XOR masking of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= KEY[index % KEY.length];
        }
        return new String(chars).intern();
    }

    @Override
    public void onSuccess(Set<String> value, HttpURLConnection connection) {
        ApptimizeLogger.infoFixedTag(PathResolver.TAG, strings[3]);
        // value must not be null, because its toString() is built into the debug message before
        // onResult runs.
        ApptimizeLogger.debugFixedTag(PathResolver.TAG, strings[2] + this.owner.parent.url + strings[1] + value.toString());
        this.owner.parent.callback.onResult(this.owner.parent.url, value);
    }

    @Override
    public void onFailure() {
        ApptimizeLogger.infoFixedTag(PathResolver.TAG, strings[5]);
        this.owner.parent.callback.onFailure(owner.parent.url);
    }

    @Override
    public void onError() {
        ApptimizeLogger.errorFixedTag(PathResolver.TAG, strings[0]);
        this.owner.parent.callback.onFailure(owner.parent.url);
    }

    @Override
    public void onCancel() {
        ApptimizeLogger.info(PathResolver.TAG, strings[4]);
        this.owner.parent.callback.onFailure(this.owner.parent.url);
    }
}
