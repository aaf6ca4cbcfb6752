package com.dralerio.dangdutpanturaoffline;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches (AssetInfoTask, RemoteInfoTask, StreamInfoTask), so the
 * screen can keep the running one in trackInfoTask and cancel it. The work runs in the background;
 * the result (null when the info can't be read) goes to the listener on the main thread, or
 * onCancelled when the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    public interface Listener {
        void onResult(DownloadResult result);
        void onCancelled();
    }

    static final int TIMEOUT = 15000;

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onResult(result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
