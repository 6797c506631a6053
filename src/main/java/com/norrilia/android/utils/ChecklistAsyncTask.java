package com.norrilia.android.utils;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. startTask() runs the tasks one after another in the order
 * they were started, as AsyncTask's serial executor does, so a load sees every change started
 * before it; it may be called from any thread.
 */
public abstract class ChecklistAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    public AsyncTask<Params, Progress, Result> startTask() {
        // No arguments: an empty generic varargs array would be an Object[] that no
        // doInBackground(Void...) accepts.
        return executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Params[]) null);
    }
}
