/*
 * Copies a task on a background thread while a progress dialog covers the screen, then puts the
 * copy into the on-screen list. onPreExecute replaces any earlier dialog with a new one,
 * doInBackground hands the task to the controller's duplicate method, and onPostExecute closes the
 * dialog, inserts the returned task at the adapter's cursor and posts a TaskChangedEvent. The
 * dialog field is shared by the pre and post steps and stays null when the fragment or its context
 * is null, and both dismiss steps skip a null dialog.
 */
package com.norrilia.android.views;

import android.app.ProgressDialog;
import android.content.Context;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

public class DuplicateTaskAsync extends ChecklistAsyncTask<Void, Integer, Task>
{
    ProgressDialog pd;
    Task task;
    ChecklistBaseFragment tasksList;
    TaskController taskController;
    ChecklistBaseAdapter checklistAdapter;

    public DuplicateTaskAsync(ChecklistBaseFragment tasksList, TaskController taskController, ChecklistBaseAdapter checklistAdapter, Task task) {
        this.task=task;
        this.tasksList=tasksList;
        this.taskController=taskController;
        this.checklistAdapter=checklistAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A dialog left over from an earlier run is dismissed first; errors while dismissing are
        // ignored so the new dialog is still created.
        try {
            boolean isShowing= (this.pd!=null ) && (this.pd.isShowing());
            if (isShowing) {
                this.pd.dismiss();
                this.pd=null;
            }
        } catch (Exception e) {}

        createDialog();
    }

    private void createDialog() {
        if (this.tasksList!=null) {
            Context context=this.tasksList.getContext();
            if (context!=null) {
                this.pd = new ProgressDialog(context, R.style.ChecklistDialogStyle);
                this.pd.setTitle("");
                this.pd.setMessage(this.tasksList.getResources().getString(R.string.common_working));
                this.pd.setIndeterminate(false);
                this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // The bar's maximum is the subtask count, or 1 when there are none: a task with 3
                // subtasks gives a maximum of 3, one with 0 gives 1.
                int numberOfSubTasks=this.task.getSubtasksCount();
                if (numberOfSubTasks>0) {
                    this.pd.setMax(numberOfSubTasks);
                } else {
                    this.pd.setMax(1);
                }
                this.pd.setProgress(0);

                this.pd.show();
            }
        }
    }

    @Override
    protected Task doInBackground(Void... param) {
        // Runs off the main thread; a null result means no copy, and onPostExecute then only
        // closes the dialog and posts the event.
        return this.taskController.duplicate(this.task);
    }

    @Override
    protected void onPostExecute(Task copyTask) {
        try {
            boolean isShowing= (this.pd!=null ) && (this.pd.isShowing());
            if (isShowing) {
                this.pd.dismiss();
                this.pd=null;
            }
        } catch (Exception e) {}

        if (copyTask!=null) {
            // The copy is inserted only when the fragment's cursor is not -1, and it goes in at
            // the adapter's current cursor position.
            if (this.tasksList.cursor!=-1) {
                //the parent gains one more subtask
                if (copyTask.getParent()!=null) {
                    Task parent=copyTask.getParent();
                    parent.setSubtasksCount(parent.getSubtasksCount()+1);
                }

                this.checklistAdapter.addTasksAtCursor(copyTask);
                this.checklistAdapter.notifyDataSetChanged();
            }
        }

        // Posted whether or not a copy was made, always with 0L as the event's value.
        BusProvider.getInstance().post(new TaskChangedEvent(0L));
    }
}
