/*
 * Shares one process-wide LruCache, which evicts the least recently used entry once it holds more
 * than 48.
 */
package com.nortano.app.data.local;

import android.util.LruCache;

/** Small in-memory LRU cache holding up to 48 entries. */
public abstract class MemoryCache {

    public static final LruCache cache = new LruCache<>(48);
}
