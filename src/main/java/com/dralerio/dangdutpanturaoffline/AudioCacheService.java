package com.dralerio.dangdutpanturaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dralerio.dangdutpanturaoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class AudioCacheService is an Android service that manages a cache of audio
 * files downloaded locally from FileDownloader.
 */
public class AudioCacheService extends Service
    implements CacheHandle
{
    // currentFileName is the storage for the currently "selected"
    // AudioCacheMap.
    private String currentFileName = "";

    // queuedFileName holds the name of a cache file to load once the current
    // save has finished.
    private String queuedFileName = "";

    /**
     * broadcastManager is used to send Intents within the application.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Counts showForeground calls that have not yet been matched by onDownloadFinished. The
     * service leaves the foreground only when this count drops back to zero.
     */
    private int foregroundCount = 0;
    private void showForeground(Notification notification)
    {
        foregroundCount += 1;
        // The same notification id is reused by the progress notifications, so notify() with that
        // id updates this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    // deleteListener is used as a callback for a AudioCacheMap that we create
    // to listen to when files are deleted
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            // A successful delete is rebroadcast as DELETED. A failed one is sent as an ERROR
            // whose message names the path.
            @Override
            public final void onDelete(
                String fileName, String path, boolean deleted)
            {
                if(deleted) {
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastErrorMessage(
                        fileName,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * This is the capacity passed to every AudioCacheMap this service creates, both here and in
     * switchCache and onCreate.
     */
    static int cacheSize()
    {
        // Maximum number of entries in a cache
        return 1024;
    }

    /**
     * Built during field initialization, before statusBroadcaster exists. onCreate therefore
     * attaches the status listener afterwards.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);

    // hasUnsavedChanges() compares these to tell whether the cache changed
    // after it was last saved.
    private long lastChangeTime = 0;
    /**
     * Both times are wall-clock milliseconds. If the two are equal, the cache counts as saved.
     */
    private long lastSaveTime = 0;


    // statusBroadcaster is a StatusListener that re-broadcasts status changes
    //  for all cache items and can be assigned to AudioCacheMap objects.
    private StatusListener statusBroadcaster = new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheState state)
            {
                // Every status change marks the cache as dirty, so saveIfChanged and
                // ONLY_IF_CHANGED saves will write it.
                lastChangeTime = System.currentTimeMillis();
                final AudioCacheService self = AudioCacheService.this;
                Intent intent = new Intent();
                intent.setAction(
                    "com.example.dangdutpanturaoffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                    "com.example.dangdutpanturaoffline.extra.STATUS",
                    state.name());
                intent.putExtra(
                    "com.example.dangdutpanturaoffline.extra.FILE",
                    fileName);
                self.broadcastManager.sendBroadcast(intent);
                // The status is passed on to statusListener only while it is set.
                if(statusListener != null) {
                    statusListener.onStatusChanged(fileName, state);
                }
            }
        };
    private StatusListener statusListener = null;


    // savingFileName holds the name of the cache file currently being saved
    private String savingFileName;
    // pendingDownloads holds the URIs of downloads that have not finished yet
    private Set<String> pendingDownloads;

    // AudioCacheSaverReceiver is used to receive notifications from
    // AudioCacheSaver when it saves or errors.
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver results. Only the save this service started last (savingFileName) is
     * acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
                final AudioCacheService self = AudioCacheService.this;
                String action = intent.getAction();
                if("com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.SAVED"
                        .equals(action)) {
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    // Results for any other file are ignored. Only one save is tracked at a time,
                    // so starting a save of another file drops interest in the earlier one.
                    if(fileName == null
                            || !fileName.equals(self.savingFileName)) {
                        return;
                    }
                    self.lastSaveTime = System.currentTimeMillis();

                    Intent outbound = new Intent();
                    outbound.setAction(
                        "com.example.dangdutpanturaoffline.AudioCache.broadcast.SAVED");
                    outbound.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    outbound.putExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME", fileName);
                    self.broadcastManager.sendBroadcast(outbound);

                    // Clearing the name lets startSaver accept the same file again.
                    self.savingFileName = "";
                    // If a file is queued, start loading it
                    if(self.queuedFileName != null && self.queuedFileName.length() > 0) {
                        self.loadAudioFile(self.queuedFileName);
                        self.queuedFileName = "";
                    }
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.CANCELLED"
                        .equals(action)) {
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    if(fileName == null
                            || !fileName.equals(self.savingFileName)) {
                        return;
                    }
                    self.broadcastCancelled(fileName);
                    self.savingFileName = "";
                    // If a file is queued, start loading it
                    if(self.queuedFileName != null && self.queuedFileName.length() > 0) {
                        self.loadAudioFile(self.queuedFileName);
                        self.queuedFileName = "";
                    }
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.ERROR"
                        .equals(action)) {
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    if(fileName == null
                            || !fileName.equals(self.savingFileName)) {
                        return;
                    }
                    self.broadcastError();
                    self.savingFileName = "";
                    // If a file is queued, start loading it
                    if(self.queuedFileName != null && self.queuedFileName.length() > 0) {
                        self.loadAudioFile(self.queuedFileName);
                        self.queuedFileName = "";
                    }
                }
        }
    }

    // loadingFileName holds the name of the cache file currently being loaded
    private String loadingFileName;

    // AudioCacheLoaderReceiver is used to receive notifications from
    // AudioCacheLoader when it finishes loading or errors
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load is never recorded in
     * loadingFileName, so those results skip the loadingFileName checks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
                final AudioCacheService self = AudioCacheService.this;
                String action = intent.getAction();
                if("com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.LOADED"
                        .equals(action)) {
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    // LOADED needs a non-empty file name for both plain and merge loads.
                    if(fileName == null || fileName.length() <= 0) {
                        return;
                    }
                    if(intent.getBooleanExtra(
                            "com.example.dangdutpanturaoffline.extra.MERGE_AND_DELETE",
                            false)) {
                        // mergeAndDelete returns false when the file is the current one or its map
                        // was never registered. In that case nothing is broadcast.
                        if(self.mergeAndDelete(fileName)) {
                            self.lastChangeTime = System.currentTimeMillis();
                            // broadcast that the file has been loaded
                            self.broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only while its file is still the selected one. A
                        // load for a file the user has switched away from is dropped.
                        if(!fileName.equals(self.currentFileName)) {
                            return;
                        }
                        // The loaded map was registered under fileName, so switchCache finds it.
                        // It merges the current entries into that map only if it is a different
                        // object from cache.
                        switchCache(fileName, true);
                        if(fileName.equals(self.queuedFileName)) {
                            self.queuedFileName = "";
                        }

                        // Mark the cache as changed so that the merged map is
                        // saved again
                        self.lastChangeTime = System.currentTimeMillis();

                        self.broadcastLoaded(fileName);
                        self.loadingFileName = "";
                    }
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.CANCELLED"
                        .equals(action)) {
                    // Received when AudioCacheLoader receives a Cancel request
                    // on an audio cache.
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    if(fileName == null
                            || !fileName.equals(self.loadingFileName)) {
                        return;
                    }
                    self.broadcastCancelled(fileName);
                    self.loadingFileName = "";
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                        .equals(action)) {
                    // When a file to merge is missing, remember it so that it
                    // is not requested again.
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    // This is checked before the file name, because markNotFound itself ignores
                    // null or empty names. After this, loadAndDelete will not request the file
                    // again.
                    if(intent.getBooleanExtra(
                            "com.example.dangdutpanturaoffline.extra.MERGE_AND_DELETE",
                            false)) {
                        markNotFound(self, fileName);
                        return;
                    }
                    if(fileName == null
                            || !fileName.equals(self.loadingFileName)) {
                        return;
                    }
                    self.broadcastError();
                    self.loadingFileName = "";
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.ERROR"
                        .equals(action)) {
                    String fileName =
                            intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.FILENAME");
                    // Merge loads keep no state in this service, so a failed merge has nothing to
                    // clear or report.
                    if(intent.getBooleanExtra(
                            "com.example.dangdutpanturaoffline.extra.MERGE_AND_DELETE",
                            false)) {
                        return;
                    }
                    if(fileName == null
                            || !fileName.equals(self.loadingFileName)) {
                        return;
                    }
                    self.broadcastError();
                    self.loadingFileName = "";
                }
        }
    }

    // updaterReceiver receives Intent broadcasts from AudioCacheUpdater to
    // notify us that the AudioCacheUpdater has saved an audio cache file
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * public class AudioCacheUpdaterReceiver extends BroadcastReceiver is
     * a BroadcastReceiver that is created and sent to registerReceiver to
     * receive intent broadcasts that are sent by AudioCacheUpdater about its
     * progress when saving an audio cache entry.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater results for downloads recorded into a cache file other than
         * the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
                final AudioCacheService self = AudioCacheService.this;
                String action = intent.getAction();

                if(
"com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                    String key =
                       intent.getStringExtra(
                           "com.example.dangdutpanturaoffline.extra.KEY");
                    if(key == null || key.length() <= 0) {
                        return;
                    }
                    String path =
                       intent.getStringExtra(
                           "com.example.dangdutpanturaoffline.extra.PATH");
                    // Autoplay fires before DOWNLOADED is broadcast. If the PendingIntent was
                    // cancelled, the download still counts as finished.
                    if(intent.getBooleanExtra(
                        "com.example.dangdutpanturaoffline.extra.AUTOPLAY",
                        false))
                    {
                        PendingIntent autoplay =
                            intent.getParcelableExtra(
"com.example.dangdutpanturaoffline.extra.AUTOPLAY_INTENT");
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch(PendingIntent.CanceledException e) {
                                // Ignore exception
                            }
                        }
                    }
                    // Only downloads tracked as pending release a foreground count. Others are
                    // still rebroadcast as DOWNLOADED.
                    if(isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                } else
                if("com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action))
                {
                    String key =
                        intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.KEY");
                        if(key != null && key.length() > 0
                                && isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                } else
                    // When we receive ERROR, do the same thing as CANCELLED
                if("com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action))
                {
                    String key =
                       intent.getStringExtra(
                           "com.example.dangdutpanturaoffline.extra.KEY");
                        if(key != null && key.length() > 0
                                && isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                }
        }
    }

    // downloaderReceiver receives Intent broadcasts from FileDownloader to
    // notify us on its progress to downloading a file.
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * public class FileDownloaderReceiver extends BroadcastReceiver is a
     * BroadcastReceiver that is created and sent to registerReceiver to
     * receive intent broadcasts that are sent by FileDownloader on its
     * progress downloading a file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader progress for downloads started by this or an earlier current
         * cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final AudioCacheService self = AudioCacheService.this;

            String action = intent.getAction();
            // This is the cache file that was current when download() started the request. It may
            // differ from the one selected now.
            String fileName =
                intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.AUDIO_CACHE_FILENAME");
            // fileNameIsCurrent is true if we are downloading an item to the
            // currently loaded file.  If it is set, we made changes directly
            // to the current AudioCacheMap and thus can expect the results to
            // be available immediately in it.
            boolean fileNameIsCurrent =
                fileName != null && fileName.equals(currentFileName);
            if(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADING"
                .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Downloads that belong neither to the current file nor to an item known in the
                // current cache are ignored.
                if(!fileNameIsCurrent && !cache.isItemKnown(fromUri)) {
                    return;
                }
                String path =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.TO_PATH");
                cache.setItemState(fromUri, CacheState.DOWNLOADING);
                // pendingDownloads is a set, so a repeated DOWNLOADING for the same URI adds
                // nothing.
                addPending(fromUri);

                // Broadcast locally that the file is downloading
                Intent outbound = new Intent();
                outbound.setAction(
       "com.example.dangdutpanturaoffline.AudioCache.broadcast.DOWNLOADING");
                outbound.addCategory(
                    Intent.CATEGORY_DEFAULT);
                outbound.putExtra(
                    "com.example.dangdutpanturaoffline.extra.FROM_URI",
                    fromUri);
                outbound.putExtra(
                    "com.example.dangdutpanturaoffline.extra.TO_PATH",
                    path);
                self.broadcastManager.sendBroadcast(outbound);
            }
            if("com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADED"
                .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                boolean isPending = false;
                if(fileNameIsCurrent || cache.isItemKnown(fromUri)) {
                    String path =
                        intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.TO_PATH");
                    // The downloaded flag is set before the state change, so it is already true
                    // when the status change is broadcast.
                    cache.setItemFlag(fromUri, true);
                    cache.setItemState(fromUri, CacheState.DOWNLOADED);

                    if(intent.getBooleanExtra(
                        "com.example.dangdutpanturaoffline.extra.AUTOPLAY",
                        false))
                    {
                        PendingIntent autoplay =
                            intent.getParcelableExtra(
"com.example.dangdutpanturaoffline.extra.AUTOPLAY_INTENT");
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch(PendingIntent.CanceledException e) {
                                // Ignore exception
                            }
                        }
                    }
                    // This must be read before removePending, which would make isPending false.
                    // Downloads for the current file always count as ours.
                    isPending = fileNameIsCurrent || isPending(fromUri);
                    removePending(fromUri);

                    // Rebroadcast what we received and leave the foreground
                    // if the download was one of ours.
                    self.broadcastDownloaded(fromUri, path);
                    if(isPending) {
                        onDownloadFinished();
                    }
                }

                // Record the download in the cache file it was started for
                if(!fileNameIsCurrent) {
                    String path =
                        intent.getStringExtra(
                            "com.example.dangdutpanturaoffline.extra.TO_PATH");
                    updateCacheEntry(fileName, fromUri, path, intent);
                }
            } else
            if(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.PROGRESS"
                .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if(!fileNameIsCurrent && !self.cache.isItemKnown(fromUri)) {
                    return;
                }
                long progressBytes =
                    intent.getLongExtra(
"com.example.dangdutpanturaoffline.extra.PROGRESS_BYTES",
    0);
                long totalBytes =
                    intent.getLongExtra(
"com.example.dangdutpanturaoffline.extra.TOTAL_BYTES",
    0);
                String path =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.TO_PATH");
                // Shows only the last path segment. For example, "/data/x/song.mp3" is shown as
                // "song.mp3".
                String fileShortName = path != null ? fileNameOf(path) : "";

                // The int casts wrap for sizes above Integer.MAX_VALUE. For example, 3000000000
                // bytes becomes -1294967296.
                Notification progress =
                    self.getNotificationBuilder()
                        .setContentText(fileShortName)
                        .setProgress(
                            (int) totalBytes, (int) progressBytes, false)
                        .build();
                self.notificationManager.notify(
                    R.id.audio_download_notification, progress);
            } else
            if(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.CANCELLED"
                .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if(!fileNameIsCurrent && !self.cache.isItemKnown(fromUri)) {
                    return;
                }
                // The item is marked CANCELLED even when the download was not pending here. Only
                // pending or current-file downloads release the foreground count.
                self.cache.setItemState(
                    fromUri,
                    CacheState.CANCELLED);

                if(
                    fileNameIsCurrent
                    || self.isPending(fromUri))
                {
                    self.removePending(fromUri);
                    self.onDownloadFinished();
                }
            } else
            if("com.example.dangdutpanturaoffline.FileDownloader.broadcast.ERROR"
                .equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "com.example.dangdutpanturaoffline.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if(!fileNameIsCurrent && !self.cache.isItemKnown(fromUri)) {
                    return;
                }
                self.cache.setItemState(
                    fromUri,
                    CacheState.ERROR);

                // When an error is received, rebroadcast it
                String errMsg = intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.ERROR_MESSAGE");
                // Without a message, a generic ERROR with an empty FILE extra is sent instead.
                if(errMsg != null && errMsg.length() > 0) {
                    self.broadcastErrorMessage(fileName, errMsg);
                } else {
                    self.broadcastError();
                }

                if(fileNameIsCurrent || self.isPending(fromUri)) {
                    self.removePending(fromUri);
                    self.onDownloadFinished();
                }
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The builder is created once and shared. Each setContentText changes it for every later
     * build(), which is why download() resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // getCacheDirectory gets the application's audio cache directory as stored
    // in AudioCacheMap.getDirectory().  This is the directory of the currently
    // selected audio cache.
    public final String getCacheDirectory()
    {
        // cache is null after onDestroy, and then the directory is reported as "".
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the download was queued, is already pending, or the file is already on
     * disk. Returns false when there is no cache, the URI is empty, or NetworkPolicy forbids
     * downloading.
     */
    public final boolean download(
        String fromUri,
        boolean overwriteEntry,
        boolean autoplay,
        PendingIntent autoplayIntent)
    {
        // This check runs before showForeground, so a repeated request does not raise
        // foregroundCount. The pending set would only produce one matching finish.
        if(isPending(fromUri)) {
            // The download is already in progress, so let the viewer think it
            // got queued
            return true;
        }
        // Enqueue downloading the file using FileDownloader
        if(cache == null) {
            return false;
        }
        // Check that fromUri is not empty
        if(fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Unless overwriteEntry is set, reuse a file that is already in the
        // cache.
        if(!overwriteEntry && cache.isItemCached(fromUri)) {
            String cacheFilePath = cache.getItemPath(fromUri);
            // An entry can be marked cached while its file is gone. In that case the file is
            // downloaded again to a new path.
            if((new File(cacheFilePath)).exists()) {
                // Let the caller immediately know that the file already exists
                cache.setItemState(fromUri, CacheState.READY);
                // Notify the user that the file is already in cache
                broadcastAlreadyInCache(fromUri, cacheFilePath);
                if(autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch(PendingIntent.CanceledException e) {
                        // Ignore exception
                    }
                }
                return true;
            }
        }
        // Only download when the network policy allows it
        if(!NetworkPolicy.isAllowed()) {
            return false;
        }
        // Mark that the state of our cache item is QUEUED
        cache.setItemState(fromUri, CacheState.QUEUED);
        // Download to a newly allocated path in the cache directory
        (new File(cache.getDirectory())).mkdirs();

        // The path is stored in the item first, and TO_PATH below is read back from the cache.
        String toPath = cache.allocatePath(fromUri);
        cache.setItemPath(fromUri, toPath);

        Intent intent =
            new Intent(this, FileDownloader.class);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.TO_PATH", cache.getItemPath(fromUri));
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.AUTOPLAY", autoplay);
        // The downloader echoes this back. FileDownloaderReceiver uses it to route the result when
        // the user has selected another cache file in the meantime.
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) {
            intent.putExtra(
                "com.example.dangdutpanturaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.OVERWRITE", false);
        // Don't allow text/html
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        // FileDownloader receives the list of MIME types it must not accept, here only text/html.
        intent.putStringArrayListExtra(
            "com.example.dangdutpanturaoffline.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptable);
        // Clears the file name left in the shared builder by the previous progress notification.
        showForeground(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The URI is marked pending so its DOWNLOADED, CANCELLED or ERROR result releases the
        // foreground count.
        addPending(fromUri);
        return true;
    }


    /**
     * updateCacheEntry asks AudioCacheUpdater to record a finished download
     * in the cache file it was started for, when that file is not the current
     * one.
     */
    private void updateCacheEntry(
        String fileName, String fromUri, String path, Intent intent)
    {
        // All three values are needed to write an entry. If any is missing, the download is not
        // recorded in the other file.
        if(fileName == null || fileName.isEmpty()
            || fromUri == null || fromUri.isEmpty()
            || path == null || path.isEmpty())
        {
            return;
        }
        Intent updateIntent = new Intent(
            "com.example.dangdutpanturaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            getApplicationContext(),
            AudioCacheUpdater.class);
        if(intent != null) {
            // The downloader's extras are copied first. The explicit puts below then override any
            // same-named copied extras.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra(
            "com.example.dangdutpanturaoffline.extra.AUDIO_CACHE_FILENAME",
            fileName);
        updateIntent.putExtra(
            "com.example.dangdutpanturaoffline.extra.KEY", fromUri);
        updateIntent.putExtra(
            "com.example.dangdutpanturaoffline.extra.PATH", path);
        // On API 26 and later, a service started this way must call startForeground soon after it
        // starts.
        android.support.v4.content.ContextCompat.startForegroundService(
            this, updateIntent);
        return;
    }

  /**
   * cacheMaps maps a fileName onto an AudioCacheMap
   */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * registerCacheMap adds a cache map to the set of cacheMaps, or removes
     * the entry when map is null.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        // The map is created lazily on first registration. getCacheMap returns null until then.
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if(cacheMaps == null) {
            return;
        }
        if(map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * getCacheMap returns a cache map that has the given fileName if it exists
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName == null || fileName.length() <= 0
            || cacheMaps == null)
        {
            return null;
        }
        return cacheMaps.get(fileName);
    }


    /**
     * NOT_FOUND_PREFERENCE_PREFIX is the prefix put before the file name
     * of a cache file to hold a boolean stating that the file should not be
     * loaded for merging again.
     */
    private static final String NOT_FOUND_PREFERENCE_PREFIX =
        "notfound_";

    /**
     * markNotFound remembers in the shared preferences that the given cache
     * file should not be loaded for merging again.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        // This preferences file name must match the one used in isNotFound.
        SharedPreferences preferences =
            context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor =
            preferences.edit();
        if(editor != null) {
            editor.putBoolean(
                NOT_FOUND_PREFERENCE_PREFIX + fileName, true);
            // apply() writes asynchronously, but isNotFound reads the in-memory value and sees the
            // mark at once.
            editor.apply();
        }
    }

    /**
     * isNotFound finds out if the given file name was marked as not found.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences preferences =
            context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if(preferences == null) {
            return false;
        }
        return preferences.getBoolean(
            NOT_FOUND_PREFERENCE_PREFIX + fileName, false);
    }

    /**
     * fileNameOf gets a file name that was used as a path or URI.
     */
    static String fileNameOf(String path) {
        // Get everything after the last / or, if there is none, the last \
        if(path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf('/');
        if(lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if(lastSlash >= 0) {
            return path.substring(lastSlash + 1);
        }
        return path;
    }

    /**
     * saveFile starts an AudioCacheSaver that saves the current cache to the
     * given file.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered before the saver starts, because the saver intent carries only the
     * file name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        if(map == null) {
            return;
        }
        // A second request for a file that is still being saved is dropped. A request for a
        // different file replaces savingFileName.
        if(fileName.equals(savingFileName)) {
            // An AudioCacheSaver is already saving this file
            return;
        }
        Intent saveIntent =
            new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, map);
        saveIntent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FILENAME", fileName);
        savingFileName = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * saveCurrent() registers the current cache under the current file name
     * and saves it to that file.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * hasUnsavedChanges returns true if the cache has changed more recently
     * than its version has been saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * saveIfChanged saves the current cache if it is unsaved but doesn't do
     * anything if it has already been saved.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            saveFile(currentFileName);
        }
    }

    /**
     * The set is dropped once it is empty. isPending and addPending handle the null set.
     */
    private void removePending(String fromUri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return(
            pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    /**
     * onDownloadFinished leaves the foreground once no download is left,
     * saving unsaved changes first.
     */
    private void onDownloadFinished() {
        // The count is clamped at zero, so a finish without a matching showForeground cannot make
        // it negative. Unsaved changes are saved before leaving the foreground.
        foregroundCount -= 1;
        if(foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * loadAudioFile loads a cache file identified by fileName asynchronously
     * and notifies the application (through an Intent) when it is finished.
     */
    final void loadAudioFile(String fileName)
    {
        // Only one plain load is tracked. A repeated request for the file already loading is
        // ignored.
        if(fileName == null || fileName.length() <= 0
            || fileName.equals(loadingFileName))
        {
            return;
        }
        Intent load =
          new Intent(this, AudioCacheLoader.class);
        load.putExtra(
"com.example.dangdutpanturaoffline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(load);

        // The file is being loaded now, so it is no longer queued
        if(fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * mergeAndDelete makes the loaded map of oldFileName the current cache,
     * merges the current entries into it and deletes the old cache file.
     */
    private boolean mergeAndDelete(String oldFileName) {
        // The loader must already have registered the map under oldFileName. That loaded map
        // becomes the current cache, absorbs the current entries, and is re-registered under
        // currentFileName.
        if(oldFileName == null || oldFileName.length() <= 0
            || oldFileName.equals(currentFileName))
        {
            return false;
        }
        AudioCacheMap prevMap =
            getCacheMap(oldFileName);
        if(prevMap == null) {
            return false;
        }
        if(prevMap != null) {
            prevMap.deleteListener =
                deleteListener;
            prevMap.statusListener
                = statusBroadcaster;
            // The identity check keeps a map from absorbing itself.
            if(prevMap != cache && cache != null) {
                // Merge the entries of the current cache into the loaded map
                prevMap.absorb(cache);
            }
            cache = prevMap;
            registerCacheMap(currentFileName, cache);
        }
        
        // Delete the cache map data file of the map we merged and deleted
        File prevMapFile = getFileStreamPath(oldFileName);
        String prevMapPath = prevMapFile.getAbsolutePath();
        if(prevMapFile.exists()) {
            FileDeleteTask deleter =
                new FileDeleteTask(
                    new DeleteResultCallback(
                        AudioCacheService.this, prevMapPath));
            deleter.execute(prevMapPath);
        }

        // Remember that this file must not be loaded for merging again
        markNotFound(AudioCacheService.this, oldFileName);

        // Remove it from the cacheMaps static Map
        registerCacheMap(oldFileName, null);
        return true;
    }

    /**
     * loadAndDelete asks AudioCacheLoader to load the given cache file so that
     * it is merged into the current cache and then deleted.
     */
    public final void loadAndDelete(String fileName)
    {
        // Merge loads do not set loadingFileName, so several can run at once. Their results are
        // told apart by the MERGE_AND_DELETE extra.
        if(fileName.length() <= 0
            || isNotFound(AudioCacheService.this, fileName)
            || fileName.equals(currentFileName))
        {
            return;
        }
        Intent load =
          new Intent(this, AudioCacheLoader.class);
        load.putExtra(
"com.example.dangdutpanturaoffline.extra.FILENAME", fileName);
        load.putExtra(
"com.example.dangdutpanturaoffline.extra.MERGE_AND_DELETE", true);
        startService(load);
    }

    /**
     * switchCache makes the AudioCacheMap named fileName the current cache,
     *   creating it and loading it from its file if it is not known yet.
     */
    private void switchCache(String fileName, boolean merge) {
        // For an unknown name, a fresh empty map becomes current at once and the file loads
        // asynchronously into it. The later LOADED finds that same map, so nothing is merged into
        // itself.
        AudioCacheMap newMap =
            getCacheMap(fileName);
        if(newMap == null) {
            // Make an empty cache and load its entries from the file.
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCacheMap(fileName, cache);
            loadAudioFile(fileName);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusBroadcaster;
            // When merge is false, the entries of the old current map are not carried over.
            // selectFile saves them under the old name before switching.
            if(merge && cache != null && newMap != cache) {
                // Merge the current entries *into* the map that was just loaded
                newMap.absorb(cache);
            }
            cache = newMap;
        }
        currentFileName = fileName;
    }


    /**
     * selectFile tells AudioCacheService to use the cache stored under
     * fileName, saving the current cache first.
     */
    public final void selectFile(String fileName)
    {
        // The first selection, made while no file is current, merges the entries gathered so far
        // into the chosen cache. Later selections save the current file and switch without
        // merging.
        if(fileName.length() <= 0) {
            return;
        }
        if(cache != null) {
            if(fileName.equals(currentFileName)) {
                // Do nothing if the cache is already selected
                return;
            }
            if(currentFileName == null || currentFileName.length() <= 0) {
                // No file was selected yet, so merge the current entries
                // into the selected cache.
                switchCache(fileName, true);
                return;
            }
            saveCurrent();
        }
        switchCache(fileName, false);
    }

    /**
     * queueDownload passes the given file URI to the downloader for downloading
     */
    public final boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * cancelDownload cancels the download of an item which is currently in the
     * CacheState.QUEUED or CacheState.DOWNLOADING mode.  If the item is in any
     * other state, this method does nothing.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheState state =
            cache.getItemState(fromUri);
        // Items in any other state are left alone, and no cancel request is sent.
        if(state != CacheState.QUEUED && state != CacheState.DOWNLOADING) {
            return;
        }
        Intent cancel =
            new Intent(
                "com.example.dangdutpanturaoffline.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
        cancel.putExtra(
            "com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        cancel.putExtra(
            "com.example.dangdutpanturaoffline.extra.TIMESTAMP", System.currentTimeMillis());
        // The current file name lets FileDownloaderReceiver route the CANCELLED result.
        cancel.putExtra(
            "com.example.dangdutpanturaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancel);
    }

    /**
     * deleteFile deletes the downloaded file of a cached item from disk and
     * resets the item.
     */
    public final boolean deleteFile(String fromUri)
    {
        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if(!NetworkPolicy.isAllowed()) {
            return false;
        }
        if(!cache.isItemCached(fromUri)) {
            return false;
        }
        // If the file has been downloaded to disk, remove it, then
        // broadcast that it is deleted after successfully deleting it.
        String filePath = cache.getItemPath(fromUri);
        // An item with no path has nothing on disk, so the call counts as done.
        if(filePath == null || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);
        if(file.exists()) {
            // Delete the file and then broadcast that it is deleted
            FileDeleteTask deleter =
                new FileDeleteTask(
                    new FileDeleteTask.DeleteResultListener() {
                        // This runs after the asynchronous delete. It uses whichever map is in
                        // cache at that time.
                        @Override
                        public final void onDeleteResult(boolean deleted)
                        {
                            if(deleted) {
                                cache.setItemFlag(fromUri, false);
                                cache.setItemState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(
                                    fromUri,
                                    getString(
                                        R.string.unable_to_delete_file,
                                        filePath));
                            }
                        }
                    });
            deleter.execute(filePath);
        } else {
            // The file does not exist; just reset the item.
            cache.setItemFlag(fromUri, false);
            cache.setItemState(fromUri, CacheState.READY);
        }
        // The method returns true as soon as deletion has started, before its result is known.
        return true;
    }

    /**
     * getItem gets the CacheItem value associated with the fromUri key, or
     * CacheItem.empty() when there is no cache.
     */
    public final CacheItem getItem(String fromUri)
    {
        if(cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * isItemKnown tells whether the cache has an entry for fromUri
     */
    public final boolean isItemKnown(String fromUri)
    {
        if(cache != null) {
            return cache.isItemKnown(fromUri);
        }
        return false;
    }


    /**
     * isItemCached tells whether fromUri is marked as cached
     */
    public final boolean isItemCached(String fromUri)
    {
        if(cache != null) {
            return cache.isItemCached(fromUri);
        }
        return false;
    }

    /**
     * getItemPath gets the file's path on disk where the URI is downloaded
     */
    public final String getItemPath(String fromUri)
    {
        if(cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * getItemExtra gets the extra data associated with a fromUri value in the
     * cache.
     */
    public final String getItemExtra(String fromUri)
    {
        if(cache != null) {
            return cache.getItemExtra(fromUri);
        }
        return "";
    }

    /**
     * setItemValue sets the value of a cache item
     */
    public final void setItemValue(String fromUri, int itemValue)
    {
        if(cache != null) {
            cache.setItemValue(fromUri, itemValue);
        }
    }

    /**
     * setItemValue sets the value and the state of a cache item
     */
    public final void setItemValue(
        String fromUri, int itemValue, CacheState state)
    {
        if(cache != null) {
            cache.setItemValue(fromUri, itemValue, state);
        }
    }

    /**
     * setItemState sets the state (status) of a cache item entry
     */
    public final void setItemState(String fromUri, CacheState state)
    {
        if(cache != null) {
            cache.setItemState(fromUri, state);
        }
    }

    /**
     * setItemFlag() sets the downloaded flag of the given cache item to the
     * given value.
     */
    public final void setItemFlag(String fromUri, boolean value)
    {
        if(cache != null) {
            cache.setItemFlag(fromUri, value);
        }
    }

    /**
     * onCreate() is called only when the service is first created.
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);

            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map so the rest of the service always has a map to work on.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // This must be set here, because statusBroadcaster is declared after cache and was still
        // null when cache was built.
        cache.statusListener = statusBroadcaster;

        if(downloaderReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.FileDownloader.broadcast.ERROR");
            // All broadcasts sent to this service carry CATEGORY_DEFAULT. The filter category must
            // match it.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager
                    .registerReceiver(
                        downloaderReceiver,
                        broadcastFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter(
"com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager
                    .registerReceiver(
                        saverReceiver,
                        broadcastFilter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter(
"com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager
                    .registerReceiver(
                        loaderReceiver,
                        broadcastFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter(
"com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction(
"com.example.dangdutpanturaoffline.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager
                    .registerReceiver(
                        updaterReceiver,
                        broadcastFilter);
            }
        }
    }

    /**
     * onDestroy() unregisters the receivers, saves unsaved changes and
     * detaches the listeners from the cache.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is nulled. startSaver registers the map in the static registry, so the
        // saver can still reach it after this service is gone.
        saveIfChanged();

        if(cache != null) {
            // Detaching the listeners stops the map, which may still be registered, from calling
            // back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * onBind() returns an IBinder object that gives bound clients access to
     * this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Return true to call onRebind on the next bind (see the doc
        // for Service.onUnbind())
        return true;
    }

    /**
     * onTaskRemoved() is called in an event where the user removes the task
     * from the UI.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * onLowMemory() is called when the OS requests cleanup from all other
     * services and activities.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * broadcastError() is a utility method that broadcasts a message indicating
     * that an error has occurred to listeners when we encounter an error.
     */
    final void broadcastError()
    {
        // Broadcast via local Intent that there was an error
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastErrorMessage() is a utility method that broadcasts a message
     * indicating that an error has occurred to listeners when we encounter an
     * error while executing.
     */
    final void broadcastErrorMessage(String fileName, String errMsg)
    {
        // Broadcast via local Intent that there was an error
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.ERROR_MESSAGE",
            errMsg);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FILE",
            fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastLoaded() is a utility method that broadcasts a message
     * indicating that an audioCacheFile has loaded.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * broadcastDownloaded() is a utility method that broadcasts a message
     * indicating that a fromUri item has been downloaded.
     */
    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted() is a utility method that broadcasts a message
     * indicating that the file of a fromUri item has been deleted.
     */
    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastAlreadyInCache() is a utility method that broadcasts a message
     * indicating that a fromUri item exists locally and has not been downloaded
     * again.
     */
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra(
            "com.example.dangdutpanturaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastCancelled() is a utility method that broadcasts a message
     * indicating that loading or saving an audioCacheFile has been cancelled.
     */
    final void broadcastCancelled(String audioCacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction(
"com.example.dangdutpanturaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
"com.example.dangdutpanturaoffline.extra.FILENAME", audioCacheFileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * onStartCommand() resolves the invocation of a service startup request to
     * its designated operation.
     *
     * Different operations are distinguished by the Intent action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.FILENAME");
            // Falls back to the current file. If there is none, the empty name makes startSaver do
            // nothing.
            if(fileName == null || fileName.length() == 0) {
                fileName = "";
                if(currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged =
                intent.getBooleanExtra(
                    "com.example.dangdutpanturaoffline.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // confirmed save.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "";
                if(currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadAudioFile(fileName);
        } else if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else
        if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.DOWNLOAD"))
        {
            download(
                intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.FROM_URI"),
                intent.getBooleanExtra(
                    "com.example.dangdutpanturaoffline.extra.OVERWRITE", false),
                intent.getBooleanExtra(
                    "com.example.dangdutpanturaoffline.extra.AUTOPLAY", false),
                intent.getParcelableExtra(
                    "com.example.dangdutpanturaoffline.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.example.dangdutpanturaoffline.AudioCache.action.DELETE"))
        {
            deleteFile(
                intent.getStringExtra(
                    "com.example.dangdutpanturaoffline.extra.FROM_URI"));
        }

        // Do not restart the service after it has been killed
        return Service.START_NOT_STICKY;
    }

}
