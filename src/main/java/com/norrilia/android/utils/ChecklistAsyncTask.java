package com.norrilia.android.utils;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. startTask() runs the task on the thread pool, so tasks
 * started together do not wait for each other; it may be called from any thread.
 */
public abstract class ChecklistAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    public AsyncTask<Params, Progress, Result> startTask() {
        // No arguments: an empty generic varargs array would be an Object[] that no
        // doInBackground(Void...) accepts.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
    }
}
