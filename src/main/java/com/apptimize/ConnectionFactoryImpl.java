/*
 * Makes a new WebSocketTransport per create call from the given URI, listener and headers; the
 * constructor keeps the owner in a package field.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class ConnectionFactoryImpl implements ConnectionFactory {
    final ConnectionOwner owner;
    ConnectionFactoryImpl(ConnectionOwner owner) {
        this.owner = owner;
    }

    @Override
    public Transport create(URI uri, ConnectionListener listener, List<Pair<String,String>> headers) {
        return new WebSocketTransport(uri, listener, headers);
    }
}
