package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME (AudioCacheService.registerCacheMap) to the
 * app's private file of that name, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String PREFIX = "com.example.dangdutpanturaoffline.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache map registered as " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent outbound = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outbound);
    }

    /** Writes map to the private file fileName in one step (a failed write keeps the old file). */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(out);
            map.writeTo(data);
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * AudioCacheService starts the saver and AudioCacheUpdater with startForegroundService, so from
     * Android 8 they must show a notification, on the service's "audio_cache" channel.
     */
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.status_downloading))
                .build();
            service.startForeground(0x0ACE5A7E, notification);
        }
    }
}
