package com.dralerio.dangdutpanturaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with a bundled track's AssetFileDescriptor: reads the file's own tags. The result's
 * message is "artist - title" (or the one of them that is set) and its bitrate is in kbps; null
 * when the file can't be read as media. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(RemoteInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String message = (artist == null) ? title : (title == null) ? artist : artist + " - " + title;
            return new DownloadResult(0, 0, 0, 0, 0, (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0, message);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
                files[0].close();
            }
            catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}
