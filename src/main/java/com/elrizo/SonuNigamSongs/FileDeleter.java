/*
 * Runs File.delete on each path in doInBackground and reports one combined flag to its optional
 * listener in onPostExecute.
 */
package com.elrizo.SonuNigamSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to its listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ResultListener listener;

    public FileDeleter(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The &= keeps going after a failure, so every path is tried; the result is true only when
        // every delete succeeded, and also true when no paths are given.
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the result is discarded.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
