package com.dralerio.dangdutpanturaoffline;

/**
 * One entry of an AudioCacheMap: the state of a remote track and, once downloaded, the full path
 * of its file. The map hands out copies, so reading an item never races the service's changes.
 */
public class CacheItem {

    /** The states both AudioCacheService (downloads) and the playlist screen (playback) set. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the file at filePath holds the whole download. */
    public boolean downloaded;
    /** Full path of the downloaded file, "" until a download is started. */
    public String filePath = "";
    /** The playback position kept for the track (setItemValue). */
    public int value;
    public String extra = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.value = value;
        item.extra = extra;
        return item;
    }
}
