/*
 * Looks up and drops entries in the image cache's two maps, drawable by URI and URI by drawable.
 * Every access holds the cache object's lock, so the two maps change together.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

// Converts between the images that ImageCache holds and their URIs.
final class CacheCursor implements DrawableUriResolver {
    final ImageCache owner;

    CacheCursor(ImageCache owner, EmptyMarker tag) {
        this.owner = owner;
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized (owner) {
            return owner.drawables.get(uri);
        }
    }

    @Override
    public URI toUri(Drawable drawable) {
        synchronized (owner) {
            return owner.drawableUris.get(drawable);
        }
    }

    // Forgets the image: it is no longer shown.
    @Override
    public void release(Drawable drawable) {
        synchronized (owner) {
            // Removes the entry from both maps, so a released drawable can no longer be found by
            // its URI either; an unknown drawable changes nothing.
            URI uri = owner.drawableUris.remove(drawable);
            if (uri != null) {
                owner.drawables.remove(uri);
            }
        }
    }

    @Override
    public Resources getResources() {
        return owner.getResources();
    }
}
