/*
 * A single method builds a Transport for a URI, along with the listener that will receive its
 * events and extra header pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * Creates the transport of an {@link ApptimizeConnection}.
 */
interface ConnectionFactory {
    Transport create(URI uri, ConnectionListener listener, List<Pair<String, String>> headers);
}
