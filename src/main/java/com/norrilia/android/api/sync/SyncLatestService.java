/*
 * Runs a latest-changes sync as queued background work. Each job first clears the offline retry
 * alarm, then stops if the intent is null or a full sync is running. Without an account it only
 * refreshes the widgets. Offline, it schedules a retry alarm and refreshes them. Otherwise it
 * hands the sync to SyncManager.runSyncLatest.
 */
package com.norrilia.android.api.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;

public class SyncLatestService extends JobIntentService {

    static final int JOB_ID = 3218;
    public static final int SLEEP_TIME_PARTIAL = 1000;

    /**
     * All work for this service is queued under the one JOB_ID, since JobIntentService expects a
     * fixed id per service class.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncLatestService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        try {

            // Remove the offline retry alarm if it exists
            SyncOfflineReceiver.cancelAlarm(this);

            if ((intent != null) && !SyncManager.isFullRunning) {

                if (!User.isHasAccount(this)) {

                    WidgetUpdater.updateWidget(this);
                    WidgetUpdater.updateWidgets(this);

                } else if (!SyncManager.isConnectivity(this)) {

                    // No connection: schedule an alarm to retry later
                    SyncOfflineReceiver.createNextAlarm(this);

                    WidgetUpdater.updateWidget(this);
                    WidgetUpdater.updateWidgets(this);

                } else {

                    Context context = getApplicationContext();
                    SyncManager syncManager = new SyncManager(context);
                    syncManager.runSyncLatest();
                }
            }

        } catch (Exception exception) {
            // Any exception is logged and not rethrown, so a failed sync just ends this job.
            ChecklistLogger.exception(exception);
        }
    }
}
