package com.dralerio.dangdutpanturaoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection (FileDownloader's worker thread).
 */
final class FileFetcher {

    /** Follows a download: its size, and its progress after each buffer's worth of bytes. */
    interface FileDownloadListener {
        /** The Content-Length, or -1 when the server sends none. */
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesRead);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as Accept, refuses a response of one of unacceptableMimeTypes and any
     * status but 200 (IOException), and writes the body to toFile. A download stopped by the
     * listener or by an error leaves no partial file.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, FileDownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        OutputStream out = null;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null)) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(toFile);
            long total = 0;
            int filled;
            do {
                filled = 0;
                int n;
                while ((filled < buffer.length) && ((n = in.read(buffer, filled, buffer.length - filled)) >= 0)) {
                    filled += n;
                }
                out.write(buffer, 0, filled);
                total += filled;
                if (listener.onProgress(total)) {
                    return;
                }
            } while (filled == buffer.length);
            complete = true;
        } finally {
            if (out != null) {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
            connection.disconnect();
        }
    }
}
