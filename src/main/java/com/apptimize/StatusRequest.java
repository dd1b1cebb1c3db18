/*
 * When run, asks the client to fetch the strings at the parent request's URL, passing a
 * StringSetCallback that holds this task.
 */
package com.apptimize;

/**
 * Runs a StringSetRequest through a ConfigClient; StringSetCallback reports the outcome to it.
 */
final class StatusRequest extends Task {
    final StringSetRequest parent;
    private final ConfigClient client;

    StatusRequest(StringSetRequest parent, ConfigClient client) {
        this.parent = parent;
        this.client = client;
    }

    @Override
    public void run() {
        client.fetchStrings(parent.url, new StringSetCallback(this));
    }
}
