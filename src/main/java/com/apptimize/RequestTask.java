/*
 * Holds the server list, client and environment name for one early fetch, and computes the list's
 * digest once, at construction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The early metadata fetch of ConfigManager.startEarlyFetch, run on its own thread before the
 * ConfigManager exists; JsonResponseCallback hands the outcome to ConfigManager.
 */
final class RequestTask extends Task {
    final List<String> urls;
    final ConfigClient client;
    final String environmentName;
    /** Digest of the server list, in the form ConfigManager.readServerDigest gives a single server. */
    final String urlsHash;

    RequestTask(List<String> urls, ConfigClient client, String environmentName) {
        this.urls = urls;
        this.client = client;
        this.environmentName = environmentName;
        this.urlsHash = CryptoUtils.computeDigest(urls, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
    }

    @Override
    public void run() {
        // Only the first URL is fetched, so the list must not be empty. The callback receives this
        // task so it can reach these fields.
        client.fetchConfig(urls.get(0), null, new JsonResponseCallback(this));
    }
}
