/*
 * Receives the widget's broadcasts. List clicks arrive through the pending-intent template built
 * by ChecklistWidgetUpdaterService, merged with each row's fill-in extras from
 * StackRemoteViewsFactory. Completing a task goes through TaskController and then queues
 * ChecklistWidgetUpdaterService to redraw every placed widget. The lifecycle callbacks only log
 * install, removal and resize events.
 */
package com.norrilia.android.app.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norrilia.android.activities.Main;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChecklistWidgetProvider extends AppWidgetProvider {

	public static final String EXTRA_APPWIDGET_ID = "app_widget_id";
	public static final String EXTRA_APPWIDGET_IDS = "app_widget_ids";
	public static String CURRENT_ID = "currentId";
    public static String LIST_ITEM_CLICK_ACTION = "com.norrilia.android.widget.VIEW";
    public static String EXTRA_POSITION = "com.norrilia.android.widget.position";
    public static String EXTRA_CHECK = "com.norrilia.android.widget.check";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The template intent carries AppWidgetManager.EXTRA_APPWIDGET_ID, whose key is
        // "appWidgetId". Broadcasts without it, or with another action, fall through to
        // super.onReceive, which dispatches the standard callbacks below.
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			String action = intent.getAction();
			if(StringUtils.equals(action, LIST_ITEM_CLICK_ACTION)){;
				Bundle extras = intent.getExtras();
				if(extras!=null){
					int position = extras.getInt(EXTRA_POSITION);
					// getBoolean returns false when EXTRA_CHECK is absent. Rows of runnable tasks
					// never set it, so for them a tap on the check also opens Main.
					boolean check = extras.getBoolean(EXTRA_CHECK);
					long destinationId = 0;
					// A row tap (no EXTRA_CHECK) opens Main on the destination as a checklist. A
					// check tap marks the task completed and refreshes the widgets.
					if(check==false){
						ChecklistLogger.event(context, "widget", "open-task", null, null);
						destinationId = extras.getLong("EXTRA_DESTINATION");
						Intent i = new Intent(context, Main.class);
						i.putExtra("EXTRA_DESTINATION", destinationId);
						i.putExtra("EXTRA_MAIN_TYPE", Main.MAIN_TYPE_CHECKLIST); 
						// NEW_TASK is needed to start an activity from a receiver context;
						// CLEAR_TASK drops any existing task stack so Main opens fresh.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(i);
						return;
					}
					else{
						destinationId = extras.getLong("EXTRA_DESTINATION");
						ChecklistLogger.event(context, "widget", "task-completed", null, null);
						TaskController tc = new TaskController(context);
						// If the status update does not succeed, no refresh is queued and the
						// intent falls through to super.onReceive.
						if(tc.updateStatus(destinationId, Task.STATUS_COMPLETED).success){
							startUpdate(context);
							return;
						}
					}
					
				}
			}
        }
        super.onReceive(context, intent);
    }
    
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // startUpdate looks up every placed widget itself, so one update refreshes all of them.
        startUpdate(context);
	}
    
    void startUpdate(Context context){
    	int[] appWidgetIds = ChecklistWidgetUpdaterService.getWidgetIds(context);
    	Intent intent = new Intent(context, ChecklistWidgetUpdaterService.class);
    	intent.putExtra(EXTRA_APPWIDGET_IDS, appWidgetIds);
    	// The redraw runs in the JobIntentService queue instead of inside this receiver.
    	ChecklistWidgetUpdaterService.enqueueWork(context, intent);
   }

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		ChecklistLogger.event(context, "widget", "installed", null, null);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		ChecklistLogger.event(context, "widget", "uninstalled", null, null);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		ChecklistLogger.event(context, "widget", "resized", null, null);
	}
    
    
}
