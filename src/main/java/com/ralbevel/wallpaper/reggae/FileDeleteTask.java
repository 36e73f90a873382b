package com.ralbevel.wallpaper.reggae;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given paths off the main thread, then reports on the main thread whether all were deleted
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;

        for (String path : paths) {
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onDeleteFinished(success);
    }
}
