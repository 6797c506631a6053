/*
 * Looks up an attachment by id off the UI thread and, if the record exists, gets a local copy
 * through MediaController.getOrLoadLocally. On the UI thread a non-null result opens the
 * Attachment screen with the media and the task as extras and plays the activity's transition. A
 * null result, from a missing record or from the load, logs a failure event and shows the
 * no-download dialog.
 */
package com.norrilia.android.utils;

import android.content.Intent;

import com.norrilia.android.activities.Attachment;
import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;

public class OpenAttachmentAync extends ChecklistAsyncTask<Void, String, Media> {

    BaseActivity context;
    Task task;

    public OpenAttachmentAync(BaseActivity context, Task task, final long attachmentId) {
        this.context = context;
        this.attachmentId = attachmentId;
        this.task = task;
    }

    private final long attachmentId;

    @Override
    protected Media doInBackground(Void... param) {
        MediaController mediaController = new MediaController(context);
        Media m = mediaController.getById(attachmentId);
        if (m == null) {
            m = null;
        } else {
            // Whatever getOrLoadLocally returns, including null, is what onPostExecute receives.
            m = mediaController.getOrLoadLocally(m);
        }
        return m;
    }

    @Override
    protected void onPostExecute(Media m) {
        if (m != null) {
            ChecklistLogger.event(context, "task", "attach-view", "downloading", null);
            Intent i = new Intent(context, Attachment.class);
            i.putExtra("media", m);
            i.putExtra("task", task);
            context.startActivity(i);
            context.transitionInto();
        } else {
            ChecklistLogger.event(context, "task", "attach-view", "failed", null);
            context.showDialog(
                    context.getResources().getString(R.string.page_attachment_no_download_title),
                    context.getResources().getString(R.string.page_attachment_no_download_body),
                    context.getResources().getString(R.string.common_ok));
        }
    }
}
