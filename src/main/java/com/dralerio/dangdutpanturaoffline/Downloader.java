package com.dralerio.dangdutpanturaoffline;

/**
 * Holder of the listener that receives a track-info download's outcome.
 */
final class Downloader {

    private Downloader() {
    }

    interface DownloadListener {

        void onDownloadResult(DownloadResult result);

        /** html is the page received instead of the expected data; errorCode tells what went wrong. */
        void onDownloadError(String html, int errorCode);
    }
}
