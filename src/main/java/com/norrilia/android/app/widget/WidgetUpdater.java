package com.norrilia.android.app.widget;

import android.content.Context;
import android.content.Intent;

import com.norrilia.android.globals.Globals;

public class WidgetUpdater {

	/**
	 * If an update has been signaled, update widget with the progress results.
	 * It's okay to call this often, because it only takes action if a signal has been raised.
	 */
	 public static void updateWidgets(Context context){
		 // The flag is cleared before enqueuing, so each raised signal produces at most one
		 // refresh however often this is called.
		 if(Globals.getBoolean("UPDATE_WIDGET", false, context)){
			 Globals.saveBoolean("UPDATE_WIDGET", false, context);
			 Intent intent = new Intent(context, ChecklistWidgetUpdaterService.class);
			 ChecklistWidgetUpdaterService.enqueueWork(context, intent);
		 }
	 }
	 
	 /**
	  * Update widget after clearing the update signal.
	  */
	 public static void updateWidget(Context context){
		 // Clearing the flag stops a later updateWidgets call from enqueuing a second refresh for
		 // the same change.
		 Globals.saveBoolean("UPDATE_WIDGET", false, context);
		 Intent intent = new Intent(context, ChecklistWidgetUpdaterService.class);
		 ChecklistWidgetUpdaterService.enqueueWork(context, intent);
	}
}
