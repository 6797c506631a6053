/*
 * Background job that re-registers all task notifications, requests a messaging token when an
 * account id is stored, and refreshes the widgets, in that order. Work is queued through
 * enqueueWork under a fixed job id and handled on JobIntentService's worker thread.
 */
package com.norrilia.android.config.reboot;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.norrilia.android.api.gcm.ChecklistGCMService;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;

public class BootService extends JobIntentService{
    /**
     * Job id under which JobIntentService groups this work; enqueueWork always passes this same
     * value.
     */
    static final int JOB_ID = 3216;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BootService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        try {
            Context context = getApplicationContext();

            TaskController taskController = new TaskController(context);
            taskController.registerAllNotifications();

            // Get GCM token (if possible)
            String accountGlobalId = User.getAccountId(context);
            // The token is requested only when an account id exists.
            if (accountGlobalId != null) {
                ChecklistGCMService gcmService = new ChecklistGCMService(context);
                gcmService.getToken();
            }

            // Update widgets
            WidgetUpdater.updateWidget(context);
            WidgetUpdater.updateWidgets(context);

        } catch (Exception ex) {
            // A failure in any step is logged and skips the steps after it, so a notification
            // error also means no token request and no widget refresh.
            ChecklistLogger.exception("BootService:" + ex.getMessage());
        }
    }

}
