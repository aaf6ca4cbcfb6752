package com.dralerio.dangdutpanturaoffline;

/**
 * The type under which the playlist screen holds the download cache (AudioCacheService).
 */
public interface CacheHandle {
}
