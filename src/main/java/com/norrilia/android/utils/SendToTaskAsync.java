/*
 * While a preparing dialog shows on the activity, builds a SendToTask off the UI thread from the
 * first task passed to execute. It then dismisses the dialog and hands the prepared body and
 * subject to BaseActivity.sendTo.
 */
package com.norrilia.android.utils;

import android.os.AsyncTask;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.models.SendToTask;
import com.norrilia.android.models.Task;

public class SendToTaskAsync extends AsyncTask<Task, Void, Void> {

    private BaseActivity baseActivity;
    SendToTask sendToTask;

    public SendToTaskAsync(BaseActivity baseActivity){
        this.baseActivity = baseActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        baseActivity.pd = baseActivity.showProgressDialog(R.string.common_preparing);
    }

    @Override
    protected Void doInBackground(Task... param) {
        // Only param[0] is read, so execute needs at least one task.
        Task task = param[0];
        PrepareSendToTask prepareSendToTask = new PrepareSendToTask(baseActivity);
        sendToTask = prepareSendToTask.prepare(task);

        return null;
    }

    @Override
    protected void onPostExecute(Void x) {
        if (baseActivity.pd !=null && baseActivity.pd.isShowing()) {
            baseActivity.pd.dismiss();
            baseActivity.pd =null;
        }

        baseActivity.sendTo(sendToTask.getBody(), sendToTask.getSubject());
    }

}
