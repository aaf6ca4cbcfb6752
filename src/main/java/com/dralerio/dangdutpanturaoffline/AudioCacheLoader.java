package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into the map registered under that name (a new map
 * when none is), registers it and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        }
        String result = "LOADED";
        try {
            read(this, fileName, map);
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent outbound = new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        outbound.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }

    /** Reads the private file fileName into map; FileNotFoundException when there is none. */
    static void read(Context context, String fileName, AudioCacheMap map) throws IOException {
        FileInputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead();
        try {
            map.readFrom(new DataInputStream(in));
        } finally {
            in.close();
        }
    }
}
