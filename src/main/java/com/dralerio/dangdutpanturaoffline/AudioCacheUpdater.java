package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME
 * that it was started for, when that file is no longer AudioCacheService's current one. Answers
 * with SAVED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String path = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            // The file's map is used while it is registered, else the file is read afresh.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    AudioCacheLoader.read(this, fileName, map);
                } catch (FileNotFoundException e) {
                    // A new cache file holds just this entry
                }
            }
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent outbound = new Intent(AudioCacheSaver.PREFIX + "AudioCacheUpdater.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }
}
