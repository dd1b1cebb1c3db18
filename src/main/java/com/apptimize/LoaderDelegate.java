/*
 * Adapts ImageCache to BitmapCache: every bitmap that is put goes to the owner's deliverBitmap
 * along with its URI and request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

final class LoaderDelegate implements BitmapCache {
    final ImageCache owner;

    LoaderDelegate(ImageCache owner, EmptyMarker tag) {
        this.owner = owner;
    }

    @Override
    public void put(URI uri, Bitmap bitmap, int requestId) {
        owner.deliverBitmap(uri, bitmap, requestId);
    }
}
