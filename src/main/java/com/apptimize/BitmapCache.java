/*
 * The target for loaded bitmaps, each keyed by its source URI and request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Receives the bitmaps that ImageLoader loads, with the request they belong to.
interface BitmapCache {
    void put(URI uri, Bitmap bitmap, int requestId);
}
