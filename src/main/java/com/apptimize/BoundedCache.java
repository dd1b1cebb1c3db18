/*
 * An LruCache whose size is counted in entries, because sizeOf is not overridden.
 */
package com.apptimize;

import android.util.LruCache;

/**
 * A cache holding at most a fixed number of entries, dropping the least recently used.
 */
class BoundedCache<K, V> extends LruCache<K, V> {
    BoundedCache(int maxSize) {
        super(maxSize);
    }
}
