package com.dralerio.dangdutpanturaoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL: asks the stream's Shoutcast server for its status page
 * (/7.html on the same host and port) and reads it into a DownloadResult.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface Listener extends TrackInfoTask.Listener {
    }

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            // Shoutcast answers a client that isn't a browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // The page is one short line; at most 4 KB is read.
            char[] buffer = new char[4096];
            int length = 0, count;
            while ((length < buffer.length) && ((count = reader.read(buffer, length, buffer.length - length)) > 0)) {
                length += count;
            }
            reader.close();
            return parse(new String(buffer, 0, length));
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the status page, {@code <html><body>current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title</body></html>}; the song title may hold
     * commas and HTML entities. Null when the line is short or a number is garbled.
     */
    @SuppressWarnings("deprecation")
    static DownloadResult parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
