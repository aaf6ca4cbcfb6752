package com.dralerio.dangdutpanturaoffline;

/**
 * Told by an AudioCacheMap of each state set on one of its entries (fileName is the entry's URI).
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
}
