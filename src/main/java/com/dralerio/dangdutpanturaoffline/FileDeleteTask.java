package com.dralerio.dangdutpanturaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
