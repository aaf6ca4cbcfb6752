/*
 * Runs on IntentService's worker thread. It reads the track, its asset folder and the sound type
 * from the intent, then calls setSound and broadcasts the outcome locally. setSound opens the
 * audio with openAudio and fills a MediaStore row. It then writes the bytes through the row's URI
 * (API 29 and up) or copies them to a file first (older APIs). Finally it makes the new row's URI
 * the default for the type. addRow, copy and directoryFor are the shared steps of both branches.
 */
package com.dralerio.dangdutpanturaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds its audio (a bundled
 * asset under the playlist folder, or the downloaded file) to the MediaStore in the public folder
 * for that kind of sound (below API 29 as a file copied there) and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET, or RINGTONE_ERROR with the reason in EXTRA_ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * RINGTONE_SET and RINGTONE_ERROR are the actions of the result broadcast; the EXTRA_ keys
     * name the request's extras and the error text.
     */
    static final String
        RINGTONE_SET                 = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.RINGTONE_SET",
        RINGTONE_ERROR               = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.ERROR",
        RINGTONE_EXTRA_AUDIO_ITEM    = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.AUDIO_ITEM",
        RINGTONE_EXTRA_AUDIO_FOLDER  = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.AUDIO_FOLDER",
        RINGTONE_EXTRA_RINGTONE_TYPE = "com.dralerio.dangdutpanturaoffline.SetRingtoneService.RINGTONE_TYPE",
        EXTRA_ERROR_MESSAGE          = "com.dralerio.dangdutpanturaoffline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(RINGTONE_EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(RINGTONE_EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(RINGTONE_SET);
        }
        catch (IOException | SecurityException | IllegalArgumentException | IllegalStateException e) {
            // The media store refuses with a runtime exception.
            result = new Intent(RINGTONE_ERROR);
            // The message can be null for exceptions created without one.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // A local broadcast reaches only receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // The stored file is named after the URI's last segment, for example "songs/one.mp3" gives
        // "one.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Only the flag matching type is true. A type outside the three known ones sets none,
        // while directoryFor still files it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri;
        // Opened before either branch so a missing track fails before any row is deleted or added;
        // the finally block closes it on every path.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store keeps the file: the row names its folder and the bytes go through its URI.
                String relativePath = directoryFor(type) + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // The same track set before replaces its old row.
                Cursor old = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[] { name, relativePath }, null);
                // The query can return null, in which case there are no old rows to delete.
                if (old != null) {
                    try {
                        while (old.moveToNext()) {
                            resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                        }
                    }
                    finally {
                        old.close();
                    }
                }
                // The row must exist before its output stream can be opened; copy closes that
                // stream once the bytes are written.
                soundUri = addRow(resolver, table, values, name);
                copy(in, resolver.openOutputStream(soundUri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // mkdirs can fail, for example without storage permission, and the copy would then
                // have no folder to go to.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Read after copy has closed the file, so the size counts every byte written.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A file copied before under the same name replaces its old row.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                soundUri = addRow(resolver, table, values, name);
            }
        }
        finally {
            in.close();
        }
        // Runs after in is closed and soundUri names the row just added, so the default points at
        // complete audio.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * A null from insert becomes an IOException, which onHandleIntent reports as RINGTONE_ERROR.
     */
    private static Uri addRow(ContentResolver resolver, Uri table, ContentValues values, String name) throws IOException {
        Uri row = resolver.insert(table, values);
        if (row == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        return row;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; each pass writes only the n bytes actually read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            out.close();
        }
    }

    /** A downloaded track is read from its cache file, a bundled one from the assets under folder. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // The cache is checked first, so a downloaded copy wins even for a track that is also an
        // asset.
        AudioCacheMap cache = AudioCacheService.getCacheMap(Audio587221.INDEX_FILENAME);
        if ((cache != null) && cache.isItemCached(item.uri)) {
            return new FileInputStream(cache.getItemPath(item.uri));
        }
        if (!item.isAsset()) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        // For folder "songs" and uri "one.mp3" the asset path is "songs/one.mp3"; a null or empty
        // folder uses the uri alone.
        String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
        return getAssets().open(path);
    }

    /**
     * Maps a RingtoneManager type to its public Environment folder; any other type, TYPE_RINGTONE
     * included, uses Ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:        return Environment.DIRECTORY_ALARMS;
            default:                                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
