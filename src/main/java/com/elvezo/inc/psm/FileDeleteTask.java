/*
 * An AsyncTask that takes file paths: the deletes run on a background thread and the single result
 * goes to the listener on the main thread.
 */
package com.elvezo.inc.psm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteResult(boolean done);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A path with no file counts as deleted. One failed delete makes the result false, but the
        // loop still goes on to the rest. With no paths at all the result is true.
        boolean done = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                done = false;
            }
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (listener != null) {
            listener.onDeleteResult(done);
        }
    }
}
