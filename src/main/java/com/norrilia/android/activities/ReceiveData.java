/*
 * Turns text shared from another app into a task: an ACTION_SEND with text/plain becomes a task in
 * the "Inbox" checklist, and the app then navigates to it. Any other action or MIME type is logged
 * and the dashboard is opened instead; a text share that yields no task finishes the activity.
 */
package com.norrilia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

public class ReceiveData extends BaseActivity {
    Context context;
    TaskController taskController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        taskController = new TaskController(context);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
            if ("text/plain".equals(type)) {
                // On success navigateToTask has already moved on, so there is nothing more to do
                // here.
                if (handleSendText(intent)) {
                    return;
                } else {
                    finish();
                    transitionBack();
                    return;
                }
            } else {
                ChecklistLogger.event(context, "receiveData", "bad-type", type, null);
            }
        } else {
            ChecklistLogger.event(context, "receiveData", "bad-action", action, null);
        }

        // still here, send to dashboard
        openDashboard();
    }

    /**
     * The subject becomes the task name and the body becomes its notes. When the subject is empty
     * the body is used as the name and there are no notes; for example, subject "" with text "Buy
     * milk" gives task "Buy milk" with no notes. It returns true only when a task was added.
     */
    boolean handleSendText(Intent intent) {
        boolean handled = false;

        // get subject or, if empty, the body
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String notes = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (StringUtils.isEmpty(subject)) {
            subject = notes;
            notes = null;
        }

        ChecklistLogger.event(context, "receiveData", subject, null, null);

        if (!StringUtils.isEmpty(subject)) {
            long checklistId = taskController.getOrCreateChecklistId("Inbox");
            // -1 means no Inbox id could be found or created, so no task is added and the share
            // counts as not handled.
            if (checklistId == -1) {
                ChecklistLogger.exception("Could not create INBOX", new Exception("Could not create INBOX"));
            } else {
                Task task = taskController.add(checklistId, subject, 0, true);
                if (!StringUtils.isEmpty(notes)) {
                    taskController.updateNotes(task, notes);
                }
                navigateToTask(checklistId, true);
                handled = true;
            }
        } else {
            ChecklistLogger.event(context, "receiveData", "bad-subject", subject, null);
        }

        return handled;
    }

}
