package com.dralerio.dangdutpanturaoffline;

/**
 * What a track-info fetch found: a stream server's state (online, listeners, bitrate in kbps) and a
 * message, such as the song now playing, shown under the track's title.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int
        online,
        currentListeners,
        uniqueListeners,
        peakListeners,
        maxListeners,
        bitrate;

    private final String message;

    public DownloadResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String message) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.message = (message != null) ? message : "";
    }

    public String getMessage() {
        return message;
    }

    /** The one result that stands for "nothing found"; the screen compares against it. */
    public static DownloadResult empty() {
        return EMPTY;
    }
}
