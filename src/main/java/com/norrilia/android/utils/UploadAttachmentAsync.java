/*
 * Uploads a photo file for a task through MediaController while a non-cancelable horizontal
 * progress dialog from 0 to 100 is shown. MediaController receives this object and can move the
 * bar through publishProgressNow. When the upload ends, the dialog is dismissed, an analytics
 * event is logged, and either the fragment's list is updated or a failure dialog is shown.
 */
package com.norrilia.android.utils;

import android.app.ProgressDialog;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Media;
import com.norrilia.android.views.SmartlistItem;

public class UploadAttachmentAsync extends ChecklistAsyncTask<Void, String, Media> {

    ChecklistBaseFragment fragment;

    ProgressDialog progressBar;

    public UploadAttachmentAsync(ChecklistBaseFragment fragment, String currentPhotoPath, long currentPhotoTaskId) {
        this.fragment = fragment;
        this.currentPhotoPath = currentPhotoPath;
        this.currentPhotoTaskId = currentPhotoTaskId;
    }

    private final String currentPhotoPath;
    private final long currentPhotoTaskId;

    /**
     * progressBar exists only once onPreExecute has run, and values use the 0 to 100 scale set
     * there.
     */
    public void publishProgressNow(int progress){
        progressBar.setProgress(progress);
    }

    @Override
    protected void onPreExecute() {
        progressBar = new ProgressDialog(fragment.context);
        progressBar.setCancelable(false);
        progressBar.setMessage(fragment.getResources().getString(R.string.page_attach_progress_uploading));
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
        progressBar.setProgress(0);

        super.onPreExecute();
    }

    @Override
    protected Media doInBackground(Void... param) {

        MediaController mediaController = new MediaController(fragment.context);
        // Whether the Media returned here is null or not decides which branch onPostExecute takes.
        return mediaController.uploadMedia(this, currentPhotoPath, currentPhotoTaskId);
    }

    @Override
    protected void onPostExecute(Media m) {
        // Dismissing is skipped when the fragment has no activity or its activity is finishing.
        if (progressBar != null && progressBar.isShowing() && fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            progressBar.dismiss();
        }
        // On success the uploaded file's name and id are added to the list when the file belongs to
        // the shown task (a row's task shows its own once the list reloads). On failure a dialog is
        // shown.
        if (m != null) {
            ChecklistLogger.event(fragment.context, "task", "attach", "success", null);
            if (fragment.currentTask != null && fragment.currentTask.getId() == currentPhotoTaskId) {
                fragment.checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_ATTACHMENT, m.getFilename(), m.getId());
                fragment.checklistAdapter.notifyDataSetChanged();
            } else {
                fragment.loadContents();
            }
        } else {
            ChecklistLogger.event(fragment.context, "task", "attach", "failed", null);
            fragment.context.showDialog(
                    fragment.getResources().getString(R.string.page_attachment_no_upload_title),
                    fragment.getResources().getString(R.string.page_attachment_no_download_body),
                    fragment.getResources().getString(R.string.common_ok));
        }
    }
}
