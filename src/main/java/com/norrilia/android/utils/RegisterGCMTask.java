/*
 * Asks ChecklistGCMService, built with the given context, for its token off the UI thread; the
 * result is discarded and nothing runs afterwards on the UI thread.
 */
package com.norrilia.android.utils;

import android.content.Context;

import com.norrilia.android.api.gcm.ChecklistGCMService;

public class RegisterGCMTask extends ChecklistAsyncTask<Void, Integer, Void> {

    Context context;

    public RegisterGCMTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... param) {

        ChecklistGCMService gcmService = new ChecklistGCMService(context);
        gcmService.getToken();
        return null;
    }

}
