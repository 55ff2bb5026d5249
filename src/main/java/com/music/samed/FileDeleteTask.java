package com.music.samed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. The callback is called without a null check.
        callback.onResult(success);
    }
}
