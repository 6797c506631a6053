/*
 * Configuration screen for the home-screen checklist widget: it lists the top-level checklists and
 * stores the one picked for a widget id. The id comes from the standard appwidget extra or,
 * failing that, from an app_widget_id extra. Without a valid id the screen closes. LoadChecklists
 * fills the public checklists list in the background and notifies the adapter. selectChecklist
 * saves the chosen position, refreshes the widgets and finishes, returning RESULT_OK with the id
 * except in edit mode.
 */
package com.norrilia.android.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.norrilia.android.adapters.WidgetConfigureAdapter;
import com.norrilia.android.app.widget.ChecklistWidgetService;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.List;

public class WidgetConfigure extends BaseActivity {

    public static final String EXTRA_EDIT_MODE = "extra_edit_mode";

    WidgetConfigureAdapter adapter;
    TaskController taskController;
    public List<Task> checklists;
    ListView listView;

    /**
     * Stays 0, equal to INVALID_APPWIDGET_ID, when no extras arrive, so the screen then closes.
     */
    private int mAppWidgetId;

    /**
     * True when reopened to change an existing widget; such a run sets no result.
     */
    boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(R.style.ChecklistWidget_Dialog);
        setContentView(R.layout.activity_widget_configure);

        taskController = new TaskController(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            //fall back to the app_widget_id extra, used for edit mode
            if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Read only when the standard extra is absent or holds the invalid id.
                mAppWidgetId = extras.getInt("app_widget_id", -1);
            }
            editMode = extras.getBoolean(EXTRA_EDIT_MODE);
        }

        adapter = new WidgetConfigureAdapter(this);

        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            onBackPressed();
        } else {
            new LoadChecklists().startTask();
        }

    } //end - onCreate

    //safely do a back press
    @Override
    public void onBackPressed() {
       finish();
    }

    public void selectChecklist(int position) {

        //1. set the current checklist in widget settings
        ChecklistWidgetService.setCurrent(this, mAppWidgetId, position);

        // Outside edit mode the widget host waits for RESULT_OK carrying the same widget id;
        // without it the new widget is not placed.
        if(!editMode) {

            //2. on successful config, pop out activity
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WidgetUpdater.updateWidget(this);
                WidgetUpdater.updateWidgets(this);
            } else {
                //update the widgets after a delay on older versions
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WidgetUpdater.updateWidget(WidgetConfigure.this);
                        WidgetUpdater.updateWidgets(WidgetConfigure.this);
                    }
                }, 1000);
            }

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();

        } else { //edit mode

            //update the widget after a delay and go back
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WidgetUpdater.updateWidget(WidgetConfigure.this);
                    WidgetUpdater.updateWidgets(WidgetConfigure.this);
                }
            }, 1000);

            // Finishes at once; the refresh posted to the Handler still runs a second later.
            finish();

        }

    }

    class LoadChecklists extends ChecklistAsyncTask<Void, Void, List<Task>> {

        @Override
        protected List<Task> doInBackground(Void... params) {
            // The task list with id 0 is taken as the root, and its direct subtasks are the
            // checklists offered.
            Task rootTask = taskController.getTasksList(0);
            List<Task> tasks = rootTask.getSubTasks();
            return tasks;
        }

        @Override
        protected void onPostExecute(List<Task> result) {
            // The list is stored on the activity rather than handed to the adapter, and the
            // adapter is then told to redraw.
            WidgetConfigure.this.checklists = result;
            adapter.notifyDataSetChanged();
        }

    }

}
