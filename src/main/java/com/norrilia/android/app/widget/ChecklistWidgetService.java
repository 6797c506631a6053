/*
 * Gives each widget's list view a StackRemoteViewsFactory built from the requesting intent. It
 * also holds static helpers shared by the factory and ChecklistWidgetUpdaterService. Each widget's
 * chosen list position is persisted in Globals, and getChecklist turns that position into a Task
 * whose subtasks become the rows.
 */
package com.norrilia.android.app.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.norrilia.android.adapters.WidgetConfigureAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

public class ChecklistWidgetService extends RemoteViewsService{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	/**
	 * Returns null for any position other than the five constants below.
	 */
	public static String getSmartlistTitle(int position, Context context) {
		String name = null;
		switch(position){
		case Globals.IMPORTANT:
			name = context.getResources().getString(R.string.page_dashboard_smartlists_important);
			break;
		case Globals.TODAY:	
			name = context.getResources().getString(R.string.page_dashboard_smartlists_today);
			break;
		case Globals.THIS_WEEK:
			name = context.getResources().getString(R.string.page_dashboard_smartlists_week);
			break;
		case Globals.RECENT:
			name = context.getResources().getString(R.string.page_dashboard_smartlists_recently);
			break;	
		case Globals.MY_CHECKLIST:
			name = context.getResources().getString(R.string.page_dashboard_my);
			break;
		}
		return name;
	}

	public static void setCurrent(Context context,int appWidgetId,int position) {
		// The key is CURRENT_ID followed by the widget id, e.g. widget 42 uses "currentId42", so
		// each widget keeps its own choice.
		Globals.saveInteger(ChecklistWidgetProvider.CURRENT_ID+appWidgetId, position, context);
	}

	public static int getWidgetListPosition(Context context, int appWidgetId) {
		// A widget with no saved choice reads position 0.
		return Globals.getInteger(ChecklistWidgetProvider.CURRENT_ID+appWidgetId, 0, context);
	}

	public static Task getChecklist(Context context, int position) {
		TaskController tc = new TaskController(context);
		Task checklist = null;
		
		//smartlists
		if(position<Globals.MY_CHECKLIST){
			long refreshId = -1;
			// Smartlists pass the saved "recent_tasks" string; the My Checklists branch passes
			// null instead.
			checklist = tc.getTasksListForWidget(position, refreshId, Globals.getString("recent_tasks", null, context));
			if(checklist==null){
				checklist=null;
			}
			else{
				checklist.setName(getSmartlistTitle(position, context));
			}
		}
		else if(position==Globals.MY_CHECKLIST){
			//my tasks
			long refreshId = -1;
			checklist = tc.getTasksListForWidget(position, refreshId, null);
			if(checklist==null){
				checklist=null;
			}
			else{
				checklist.setName(getSmartlistTitle(position, context));
			}
		}
		else{
			Task myChecklists = tc.getTasksList(0L);
			// Positions past the named lists index the subtasks of the list loaded for id 0, e.g.
			// position SMART_LISTS_COUNT + 2 gives index 2, the third subtask. An out-of-range
			// index or a missing list leaves the result null.
			int index = position - WidgetConfigureAdapter.SMART_LISTS_COUNT;
			if(index>=0&&myChecklists!=null && index < myChecklists.getSubTasksSize()){
				Task t = myChecklists.getSubTaskAtPosition(index);
				checklist = tc.getTasksListForWidget(t.getId());
			}
		}
		// A null result makes the updater switch the widget to My Checklists.
		return checklist;
	}

}
