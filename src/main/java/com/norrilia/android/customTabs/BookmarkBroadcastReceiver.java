/*
 * Handles a broadcast that carries a URL and an optional task id. It logs a bookmark event, then
 * hands the URL and the id to a background bookmark task.
 */
package com.norrilia.android.customTabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.BookmarkTaskASync;

public class BookmarkBroadcastReceiver extends BroadcastReceiver {
    public static final String KEY_TASK_ID = "com.norrilia.android.ACTION_TASK_ID";
    public static final int ACTION_ACTION_BUTTON = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        // A missing extra yields -1, which is mapped to 0, so the background task never receives
        // -1 as a task id.
        long taskId = intent.getLongExtra(KEY_TASK_ID, -1);
        if(taskId == -1)
            taskId = 0;

        ChecklistLogger.event(context, "wizard", "bookmark", url, null);

        new BookmarkTaskASync(context, url, taskId).execute();
    }
}
