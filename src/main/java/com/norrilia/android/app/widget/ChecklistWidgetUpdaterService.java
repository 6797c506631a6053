/*
 * Redraws every placed checklist widget in the background. For each id it builds a widget_layout
 * RemoteViews and wires the logo, title, add and next buttons to activities. It then points the
 * list at ChecklistWidgetService, sets the row-click broadcast template, and asks the list to
 * reload. The widget's saved position from ChecklistWidgetService decides which Task is shown and
 * what extras the title and add buttons carry. Work arrives through enqueueWork from
 * ChecklistWidgetProvider and WidgetUpdater.
 */
package com.norrilia.android.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.WidgetConfigure;
import com.norrilia.android.adapters.WidgetConfigureAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

public class ChecklistWidgetUpdaterService extends JobIntentService {

    /**
     * JobIntentService needs one fixed job id per service class; every enqueue here uses this one.
     */
    static final int JOB_ID = 3215;
	
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ChecklistWidgetUpdaterService.class, JOB_ID, work);
    }
    
    @Override
    protected void onHandleWork(Intent intent) {
		Context context = getApplicationContext();
		// Ids come from AppWidgetManager at run time, so each job redraws every placed widget;
		// with none placed the job ends at once.
		int[] appWidgetIds = getWidgetIds(context);
		if(appWidgetIds==null||appWidgetIds.length==0){
			return;
		}
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
	    assert widgetManager != null;
	    for (int widgetId : appWidgetIds) {
	        RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
	                R.layout.widget_layout);
	        // Set up the collection
	        updateViews(remoteViews, widgetId, context);
	        widgetManager.updateAppWidget(widgetId, remoteViews);
	        // updateAppWidget replaces the widget's views. This call then makes the widget's
	        // factory run onDataSetChanged and reload its rows.
	        widgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.list);
	    }
	}
    
    private void updateViews(RemoteViews remoteViews, int appWidgetId, Context context){
    	int position = ChecklistWidgetService.getWidgetListPosition(context, appWidgetId);
    	Task checklist = ChecklistWidgetService.getChecklist(context, position);
    	// If the saved position yields no list, e.g. a checklist index past the end, the widget is
    	// switched to My Checklists and that choice is saved. If even that fails, an empty
    	// placeholder Task named for My Checklists keeps the title drawable.
    	if(checklist==null){
			position = Globals.MY_CHECKLIST;
    		ChecklistWidgetService.setCurrent(context, appWidgetId, position);
    		checklist = ChecklistWidgetService.getChecklist(context, position);
    		if(checklist==null){
    			ChecklistLogger.exception("ChecklistWidgetUpdaterService:updateViews:got a null checklist even after reloading as My Checklists");
    			checklist = new Task();
    			checklist.setName(ChecklistWidgetService.getSmartlistTitle(Globals.MY_CHECKLIST, context));
    		}
    	}
    	
    	Intent titleIntent = new Intent(context, Home.class);
        // Every PendingIntent here uses request code 0, and Intent equality compares data. These
        // per-widget URIs therefore keep each widget's buttons from sharing, and through
        // FLAG_CANCEL_CURRENT replacing, another widget's intents.
        Uri data = Uri.parse("http://norrilia.com/widgets/logo/"+appWidgetId);
        titleIntent.setData(data);
        PendingIntent titlePendingIntent = PendingIntent.getActivity(context, 0,titleIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.logo, titlePendingIntent);
    	
        Intent rowIntent = new Intent(context, Main.class);
        Uri rowdata = Uri.parse("http://norrilia.com/widgets/title/"+appWidgetId);
        rowIntent.setData(rowdata);
        // Main type mapping: a smartlist has the position as destination, my checklists open the
        // dashboard with -1, a single checklist has its id.
        if (position < Globals.MY_CHECKLIST) {//are smartlists
            rowIntent.putExtra("EXTRA_DESTINATION", (long)position);
            rowIntent.putExtra("EXTRA_MAIN_TYPE", Main.MAIN_TYPE_SMARTLIST);
        }
        else if (position == Globals.MY_CHECKLIST) {
            rowIntent.putExtra("EXTRA_DESTINATION", -1l);//see mychecklists
            rowIntent.putExtra("EXTRA_MAIN_TYPE", Main.MAIN_TYPE_DASHBOARD);
        } else {
            // This branch runs only when getChecklist returned a Task for a position past My
            // Checklists, because a null result already moved position to MY_CHECKLIST.
            rowIntent.putExtra("EXTRA_DESTINATION", checklist.getId());
            rowIntent.putExtra("EXTRA_MAIN_TYPE", Main.MAIN_TYPE_CHECKLIST);
        }
        PendingIntent rowPendingIntent = PendingIntent.getActivity(context, 0,rowIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.title, rowPendingIntent);
        remoteViews.setTextViewText(R.id.title, checklist.getName());
        
        // Smartlist positions hide the add button. Other positions open AddEditTask adding at
        // position 0 under the shown checklist's id.
        if (position < WidgetConfigureAdapter.SMART_LISTS_COUNT) {
        	remoteViews.setViewVisibility(R.id.add, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.add, View.VISIBLE);

            Intent templateIntent = new Intent(context, AddEditTask.class);
            Uri data2 = Uri.parse("http://norrilia.com/widgets/plus/"+appWidgetId);
            templateIntent.setData(data2);

            templateIntent.putExtra("parentId",checklist.getId());
            templateIntent.putExtra("position", 0);
            templateIntent.putExtra("add", true);

            PendingIntent pendingTemplateIntent = PendingIntent.getActivity(context, 0, templateIntent,PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.add, pendingTemplateIntent);
        }
        
    	Intent downIntent = new Intent(context, WidgetConfigure.class);
        Uri data3 = Uri.parse("http://norrilia.com/widgets/down/"+appWidgetId);
        downIntent.setData(data3);
        // The next button opens WidgetConfigure in edit mode for this widget id.
        downIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        downIntent.putExtra("extra_edit_mode", true);
		
        PendingIntent downPendingIntent = PendingIntent.getActivity(context, 0,downIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.next, downPendingIntent);
        
        Intent serviceintent = new Intent(context, ChecklistWidgetService.class);
        // Add the app widget ID to the intent extras.
        serviceintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data4 = Uri.parse("http://norrilia.com/widgets/list/"+appWidgetId);
        // The list URI also makes the service intent unique per widget. The RemoteViewsService
        // then keeps a separate StackRemoteViewsFactory, with its own mAppWidgetId, for each
        // widget.
        serviceintent.setData(data4);
        // Set up the RemoteViews object to use a RemoteViews adapter. 
        // This adapter connects
        // to a RemoteViewsService  through the specified intent.
        // This is how you populate the data.
        remoteViews.setRemoteAdapter(R.id.list, serviceintent);

        // Here we setup the a pending intent template. Individuals items of a 
        // collection
        // cannot setup their own pending intents, instead, 
        // the collection as a whole can
        // setup a pending intent template, and the individual items can set 
        // a fillInIntent
        // to create unique behavior on an item to item basis.
        Intent clickIntent = new Intent(context, ChecklistWidgetProvider.class);
        clickIntent.setAction(ChecklistWidgetProvider.LIST_ITEM_CLICK_ACTION);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(data4);
        // Row clicks merge their fill-in extras into this intent. ChecklistWidgetProvider thus
        // receives LIST_ITEM_CLICK_ACTION and the widget id together with the row's destination;
        // FLAG_UPDATE_CURRENT refreshes the stored extras.
        PendingIntent clickPI = PendingIntent
                .getBroadcast(context, 0, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list, clickPI);
    }
	
	 /**
     * Returns the ids of all placed checklist widgets.
     */
    public static int[] getWidgetIds(Context context) {
    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    	ComponentName cn = new ComponentName(context, ChecklistWidgetProvider.class);
		return mgr.getAppWidgetIds(cn);
	}
}
