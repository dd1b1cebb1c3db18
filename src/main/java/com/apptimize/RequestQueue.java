/*
 * Keeps distinct URIs in the order they were first added. add ignores a URI equal to one already
 * held, reset empties the list, and getResults returns a copy the caller may change.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// The image URIs that the values of image properties refer to, collected by ImageCache.
final class RequestQueue {
    final ImageCache owner;
    private final List<URI> results = new ArrayList<URI>();

    RequestQueue(ImageCache owner, EmptyMarker tag) {
        this.owner = owner;
    }

    void reset() {
        results.clear();
    }

    void add(URI uri) {
        if (!results.contains(uri)) {
            results.add(uri);
        }
    }

    List<URI> getResults() {
        return new ArrayList<URI>(results);
    }
}
