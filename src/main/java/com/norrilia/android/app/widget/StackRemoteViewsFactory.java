/*
 * Supplies the rows of one widget's list. onDataSetChanged reloads the Task for the widget's saved
 * position through ChecklistWidgetService, and getCount reports its subtasks. getViewAt renders
 * each subtask and attaches fill-in extras that ChecklistWidgetProvider reads when a row or its
 * check is tapped. The loaded Task stays in mChecklist between calls.
 */
package com.norrilia.android.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

class StackRemoteViewsFactory implements
RemoteViewsService.RemoteViewsFactory {

	Context mContext;
	int mAppWidgetId;
	Task mChecklist;

	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// Reads the widget id that ChecklistWidgetUpdaterService put on the service intent; it
		// keys the saved position read in onDataSetChanged.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	            AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		
	}

	
	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
	    // Stays 0 until onDataSetChanged has loaded a list, and when it found none.
	    int count = 0;
	    if(mChecklist!= null){
	    	count = mChecklist.getSubTasksSize();
	    }
		return count;
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.row_widget_list_item);        
        // Update the text for the list view item
        if(mChecklist!=null&&position>=0 && position < mChecklist.getSubTasksSize()){
        	
        	Task task = mChecklist.getSubTasks().get(position);
        	rv.setTextViewText(R.id.title, task.getName());
        	rv.setTextViewText(R.id.notes, task.getNotes());
                    
            if (task.isImportant()) {
                rv.setViewVisibility(R.id.important, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.important, View.GONE);
            }
            
            // Indicate if task has reminder.
            if (task.hasReminder()) {
                rv.setViewVisibility(R.id.reminderIcon, View.VISIBLE);
            } else {
              rv.setViewVisibility(R.id.reminderIcon, View.GONE);
            }
            
            
            // Runnable tasks point to their top-level id, plus their own id in EXTRA_TASK unless
            // they are checklists. Neither fill-in sets EXTRA_CHECK, so ChecklistWidgetProvider
            // opens Main for both the row and the check.
            if (task.isRunnable()){
                Intent fillInIntentForRowClick = new Intent();
                Bundle extrasForRowclick = new Bundle();
                extrasForRowclick.putLong("EXTRA_DESTINATION", task.getTopId());
                if (!task.isChecklist()) {extrasForRowclick.putLong("EXTRA_TASK", task.getId());}
                fillInIntentForRowClick.putExtras(extrasForRowclick);
                rv.setOnClickFillInIntent(R.id.row, fillInIntentForRowClick);

            	Intent fillInIntentforCheckClick = new Intent();
                Bundle extrasForCheckClick = new Bundle();
                extrasForCheckClick.putLong("EXTRA_DESTINATION", task.getTopId());
                if (!task.isChecklist()) {extrasForCheckClick.putLong("EXTRA_TASK", task.getId());}
                fillInIntentforCheckClick.putExtras(extrasForCheckClick);
                rv.setOnClickFillInIntent(R.id.check, fillInIntentforCheckClick);
            	
            }
            else{
            	 Intent fillInIntentForRowClick = new Intent();
                 Bundle extrasForRowclick = new Bundle();
                 extrasForRowclick.putLong("EXTRA_DESTINATION", task.getId());
                 fillInIntentForRowClick.putExtras(extrasForRowclick);
                 rv.setOnClickFillInIntent(R.id.row, fillInIntentForRowClick);
            	
            	Intent fillInIntentforCheckClick = new Intent();
                Bundle extrasForCheckClick = new Bundle();
                extrasForCheckClick.putLong("EXTRA_DESTINATION", task.getId());
                // Only non-runnable tasks mark the check tap with EXTRA_CHECK.
                // ChecklistWidgetProvider then completes the task whose id is in
                // EXTRA_DESTINATION.
                extrasForCheckClick.putBoolean(ChecklistWidgetProvider.EXTRA_CHECK, true);
                fillInIntentforCheckClick.putExtras(extrasForCheckClick);
                rv.setOnClickFillInIntent(R.id.check, fillInIntentforCheckClick);
            }
        }
        else{
        	ChecklistLogger.log(Log.ERROR, "ChecklistWidgetService.getViewAt", "Not task found:position:"+position+":"+mChecklist);
        }
        
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
	}

	@Override
	public int getViewTypeCount() {
		// Every row inflates row_widget_list_item, hence a single view type.
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions. Because hasStableIds returns true, the host treats the same
		// position as the same item across reloads.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// The framework calls this, e.g. after the updater's notifyAppWidgetViewDataChanged, and
		// the blocking database load is allowed to run here.
		int position = ChecklistWidgetService.getWidgetListPosition(mContext, mAppWidgetId);
		mChecklist = ChecklistWidgetService.getChecklist(mContext, position);
	}
}
