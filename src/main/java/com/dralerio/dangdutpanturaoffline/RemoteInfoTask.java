package com.dralerio.dangdutpanturaoffline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a remote track's URL: asks the file's server for the file's headers (HEAD). The
 * result is online when the server serves the file, with the bitrate a stream server names in its
 * icy-br header; null when the server can't be reached.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public interface Listener extends TrackInfoTask.Listener {
    }

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int online = (connection.getResponseCode() / 100 == 2) ? 1 : 0;
            return new DownloadResult(online, 0, 0, 0, 0, connection.getHeaderFieldInt("icy-br", 0), "");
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
}
