/*
 * The loaded-image maps belong to ImageCache and are guarded by its monitor. The downloading set
 * is guarded by this object's monitor. A caller that gets false from isPending owns the download
 * and must call finish even if the download fails; otherwise every thread in await for that URI
 * keeps waiting.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

// ImageCache's bookkeeping of images: the loaded copies, the files on disk and the downloads in
// progress (one download per URI; others wait for it and read its file).
final class DiskCache {
    final ImageCache owner;
    private final Set<URI> downloading = new HashSet<URI>();

    /**
     * The marker argument is not stored.
     */
    DiskCache(ImageCache owner, EmptyMarker tag) {
        this.owner = owner;
    }

    // Drops the loaded copy of an image.
    void evict(URI uri) {
        synchronized (owner) {
            // The reverse map from drawable to URI is kept in step, so neither map holds an entry
            // the other lacks.
            Drawable drawable = owner.drawables.remove(uri);
            if (drawable != null) {
                owner.drawableUris.remove(drawable);
            }
        }
    }

    // Deletes the files of images that are not loaded.
    void clean() {
        Set<URI> needed;
        synchronized (owner) {
            // Snapshot taken under the cache lock; the file deletion then runs without holding it.
            needed = new HashSet<URI>(owner.drawables.keySet());
        }
        owner.imageLoader.deleteStaleFiles(needed);
    }

    void store(URI uri, byte[] data) {
        owner.imageLoader.writeToDisk(uri, data);
    }

    // Whether another download of the URI is in progress; if not, the caller's download is.
    synchronized boolean isPending(URI uri) {
        // Set.add returns false when the URI is already there. The first caller gets false and
        // takes the download; later callers get true until finish.
        return !downloading.add(uri);
    }

    synchronized void finish(URI uri) {
        downloading.remove(uri);
        // notifyAll wakes waiters for every URI; each waiter rechecks its own URI in the loop.
        notifyAll();
    }

    synchronized void await(URI uri) {
        while (downloading.contains(uri)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns early, so the download may not have
                // finished and its file may not exist yet.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
