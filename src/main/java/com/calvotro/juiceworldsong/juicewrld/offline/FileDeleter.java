package com.calvotro.juiceworldsong.juicewrld.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path is used. A file that was already gone counts as deleted, so deleting
        // twice still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, after doInBackground returns.
        callback.onResult(result);
    }
}
