/*
 * Pairs a URL with the listener that gets either the set of strings read from it or a failure;
 * both callbacks hand the URL back, so one listener can serve several requests.
 */
package com.apptimize;

import java.util.Set;

/**
 * One string-set fetch: the URL to read and the listener told of its outcome (StatusRequest runs it).
 */
final class StringSetRequest {
    final String url;
    final Listener callback;

    StringSetRequest(String url, Listener callback) {
        this.url = url;
        this.callback = callback;
    }

    interface Listener {
        void onResult(String url, Set<String> values);

        void onFailure(String url);
    }
}
