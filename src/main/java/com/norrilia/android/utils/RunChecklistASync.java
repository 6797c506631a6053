/*
 * Shows a loading dialog on the Main activity and runs the checklist named by extId and name
 * through TaskController in the background. It then dismisses the dialog and passes the resulting
 * task to Main.onItemClicked, or logs an error when no task came back.
 */
package com.norrilia.android.utils;

import android.util.Log;

import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

public class RunChecklistASync extends ChecklistAsyncTask<Void, Void, Task> {

    Main context;
    String extId;
    String name;
    TaskController taskController;

    public RunChecklistASync(Main context, String extId, String name) {
        this.context = context;
        this.extId = extId;
        this.name = name;
        this.taskController = new TaskController(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog goes into Main's shared pd field so that onPostExecute can find it and clear
        // it.
        context.pd = context.showProgressDialog(R.string.common_loading);
    }

    @Override
    protected Task doInBackground(Void... param) {
        return taskController.runChecklist(extId, name);
    }

    @Override
    protected void onPostExecute(Task task) {
        if (context.pd!=null && context.pd.isShowing()) {
            context.pd.dismiss();
            // pd is reset after dismissing, so later checks on Main see no open dialog.
            context.pd=null;
        }
        if (task!=null) {
            context.onItemClicked(task, false);
        } else {
            ChecklistLogger.log(Log.ERROR, "RunChecklistASync.onPostExecute", "Could not run:"+extId+":"+name);
        }
    }

}
