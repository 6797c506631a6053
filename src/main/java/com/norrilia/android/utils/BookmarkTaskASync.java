/*
 * In the background, adds a task through TaskController.add with taskId. When the page title can
 * be fetched, the task is named by that title and the URL goes into its notes. Otherwise the task
 * is named by the URL itself. It then sets WizardCards.isBookmarked, and on the UI thread a
 * centered long toast confirms.
 */
package com.norrilia.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

public class BookmarkTaskASync extends ChecklistAsyncTask<Void, Void, Void> {

    Context context;
    String url;
    Long taskId;

    public BookmarkTaskASync(Context context, String url, long taskId) {
        this.context = context;
        this.url = url;
        this.taskId = taskId;
    }

    @Override
    protected Void doInBackground(Void... param) {
        String title = null;
        try {
            // A failed title fetch is not an error: title stays null and the branch that names the
            // task by its URL runs.
            title = TitleExtractor.getPageTitle(url);
        } catch(Exception e){
            //nothing to do
        }
        TaskController taskController = new TaskController(context);
        if(StringUtils.isEmpty(title)){
            taskController.add(taskId, url, 0, false);
        } else {
            Task task = taskController.add(taskId, title, 0, false);
            taskController.updateNotes(task, url);
        }
        WizardCards.isBookmarked = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        showToast(context, R.string.page_wizard_bookmarked);
    }
    public void showToast(Context context, int msg){
        Toast toast = Toast.makeText(context, context.getResources().getString(msg), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
