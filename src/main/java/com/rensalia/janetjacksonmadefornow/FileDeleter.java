/*
 * Deletes each given path on the background thread and hands one combined result to the callback
 * on the main thread.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        /** success is true when every file is gone */
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that cannot be deleted but no longer exists, such as one already missing,
            // still counts as success. Only a file left behind makes the result false.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleteFinished(success);
    }
}
