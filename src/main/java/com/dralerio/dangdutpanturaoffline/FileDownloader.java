/*
 * Downloads a URL to a file on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast. Each broadcast carries the request intent's extras plus
 * its own. onHandleIntent records the running request's URI and timestamp, then calls
 * downloadFile, which holds a Wi-Fi lock and hands FileFetcher a ProgressReporter. Cancel intents
 * are checked in onStartCommand on the main thread, which sets volatile flags that the worker
 * reads. onCreate must run first, since every broadcast goes through broadcastManager.
 */
package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set on the main thread by onDestroy or by a matching cancel, and read by the worker after
     * downloadFile returns to choose a CANCELLED broadcast over DOWNLOADED. It is volatile because
     * two threads use it.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The URI and timestamp of the request being handled, stored by onHandleIntent so that
     * onStartCommand can match cancel intents against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        // The name is given to IntentService, which uses it for its worker thread.
        super("FileDownloader");
    }

    /**
     * Listener for a single download. It stores the total size reported by FileFetcher and a copy
     * of the request intent, whose extras go into every progress broadcast.
     */
    final class ProgressReporter implements FileFetcher.FileDownloadListener
    {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written from the main thread by onDestroy or onStartCommand while the worker thread
         * reads it in onProgress.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * Worked example: 100 MB total gives 5 MB; 10 MB total gives 0.5 MB, which is raised to 2
         * MB. If setTotalBytes has not been called, totalBytes is 0 and the result is 2 MB.
         */
        @Override
        public final int getBufferSize()
        {
            //Use 5% of the file size as the buffer size, with a minimum of 2MB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Sends one progress broadcast per call until cancelled, then sends none. The returned
         * flag tells FileFetcher that a cancel arrived.
         */
        @Override
        public final boolean onProgress(long bytesRead)
        {
            if (!cancelled)
            {
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Replaced for each download in downloadFile and read on the main thread when cancelling, so a
     * cancel reaches only the current transfer.
     */
    volatile ProgressReporter progressReporter;

    /**
     * Download a file from $fromUri to $toDirOrFile. If $toDirOrFile is a directory, the
     * resulting file name will be based on the URL.
     * @param fromUri The URL to download from.
     * @param toDirOrFile Either the destination directory or final file to save to.
     * @return A valid File object of the downloaded file if successful or null if unsuccessful.
     */
    private File downloadFile(String fromUri, String toDirOrFile, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              boolean overwriteIfExists, Intent originalIntent)
    {
        // If either argument is null, nothing is broadcast and null is returned.
        if ((fromUri != null) && (toDirOrFile != null))
        {
            File toFile = new File(toDirOrFile);
            // For a directory the name comes from URLUtil.guessFileName, so a URL ending in
            // song.mp3 is saved as <dir>/song.mp3.
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    // This exception is not caught inside this method.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // An existing file is returned without a download, so onHandleIntent still reports it
            // as DOWNLOADED.
            if (!overwriteIfExists && toFile.exists())
            {
                return toFile;
            }
            else
            {
                WifiManager.WifiLock wifiLock = null;
                try
                {
                    //Obtain a Wi-Fi lock.
                    wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                            WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null)
                    {
                        // With reference counting off, a single release frees the lock however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException uoe)
                        {
                            // If acquire is refused, the error is logged and the download goes
                            // ahead without the lock.
                            uoe.printStackTrace();
                        }
                    }

                    final String toFilePath = toFile.getAbsolutePath();

                    //Send download starting notification.
                    Intent intent = new Intent();
                    intent.setAction("com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null)
                    {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.dangdutpanturaoffline.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(intent);

                    // The reporter gets its own copy of the request intent and becomes the current
                    // reporter before the transfer starts, so a cancel that arrives during the
                    // transfer can reach it.
                    progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                    //Download the file.
                    FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                    // The file is returned even if the transfer stopped because of a cancel;
                    // onHandleIntent checks the cancelled flag before using it.
                    return toFile;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    // After an ERROR broadcast, control falls through to return null, so
                    // onHandleIntent sends nothing more.
                    broadcastError(fromUri, ex.getMessage(), originalIntent);
                }
                finally
                {
                    // Runs on success and on failure, so the lock never outlives the download.
                    if ((wifiLock != null) && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;

        if (progressReporter != null)
        {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. OVERWRITE defaults to true and TIMESTAMP to 0, and a 0 timestamp
     * makes date checks on cancels pass. A missing URI or path yields one ERROR broadcast.
     * Otherwise a set cancelled flag wins over a downloaded file, and a null result sends nothing
     * here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel requests are handled in onStartCommand.
        if ("com.example.dangdutpanturaoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Cancel intents still arrive here because onStartCommand passes them to super, but
            // they were already handled there.
            return;
        }
        this.fromUri = intent.getStringExtra("com.example.dangdutpanturaoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.dangdutpanturaoffline.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.example.dangdutpanturaoffline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.example.dangdutpanturaoffline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.dangdutpanturaoffline.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwriteIfExists = intent.getBooleanExtra("com.example.dangdutpanturaoffline.extra.OVERWRITE", true);

        if ((this.fromUri == null) || (toPath == null))
        {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else
        {
            File toFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
            if (cancelled)
            {
                broadcastCancelled(this.fromUri, intent);
            }
            else if (toFile != null)
            {
                broadcastDownloaded(this.fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued, so a cancel
     * can act on the download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.example.dangdutpanturaoffline.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.example.dangdutpanturaoffline.extra.FROM_URI");
                long date = intent.getLongExtra("com.example.dangdutpanturaoffline.extra.TIMESTAMP", 0);

                // Example: running timestamp 1000 and cancel date 900 gives false, so a stale
                // cancel meant for an earlier request of the same URI is ignored. A date of 0 on
                // either side always passes.
                boolean dateValid = (date == 0) || (timestamp == 0) || (date >= timestamp);
                // A cancel with no URI stops whatever is running. An empty URI matches nothing.
                // Any other URI must equal the running one and pass the date check.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && dateValid))
                {
                    cancelled = true;
                    if (progressReporter != null)
                    {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents are passed to super too, so they are queued like any other request;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast helper builds a fresh intent with its action and the default category, copies
     * the request's extras, and then writes its own keys. A copied FROM_URI or TO_PATH is
     * therefore overwritten by the argument.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.dangdutpanturaoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dangdutpanturaoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.dangdutpanturaoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.dangdutpanturaoffline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dangdutpanturaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.dangdutpanturaoffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.example.dangdutpanturaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dangdutpanturaoffline.extra.PROGRESS_BYTES", progress);
        // total is whatever FileFetcher last passed to setTotalBytes, and is 0 if it never did.
        intent.putExtra("com.example.dangdutpanturaoffline.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }
}
