/*
 * Sets up process-wide state when the Android application starts. The Application instance is kept
 * in a static field for code that has no Context. The database manager is prepared, configuration
 * synced, the user's language and daily reminder applied, and Fresco image loading started. Push
 * registration runs only when an account exists, and launches are counted. The class also owns the
 * one shared WelcomeTask.
 */
package com.norrilia.android.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.BaseDAO;
import com.norrilia.android.DAO.DatabaseManager;
import com.norrilia.android.activities.Home;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.RegisterGCMTask;
import com.norrilia.android.utils.WelcomeTask;
import com.facebook.drawee.backends.pipeline.Fresco;

public class ChecklistApp extends Application{
	
	static Context context = null;
	static BaseDAO baseDAO;
	
	public static WelcomeTask welcomeTask = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		ChecklistLogger.onAppCreate(this);
		// Set before initializeDB and the config sync, so getAppContext already returns this
		// Application for the rest of startup.
		context = this;
		initializeDB(this);
		if(!AppConfigManager.syncConfigurations(context)){
			// A failed config sync is only logged; startup continues.
			ChecklistLogger.exception("", new Exception("ChecklistApp.onCreate:could not load a valid config file"));
		}
		initializeUser(this);
		initImageLoader(getApplicationContext());
		if(User.isHasAccount(context)){
			new RegisterGCMTask(context).startTask();
		}
		updateCounters();
	}

	private void updateCounters() {
		// An absent count reads as 0, so the first launch stores 1 and a stored 4 becomes 5.
		Integer open = Globals.getInteger("APP_OPENED",0, context);
		Globals.saveInteger("APP_OPENED", ++open, context);
	}
	

	
	public static void addWelcomeTemplates(Context context, Home next){
		// Only one WelcomeTask runs at a time. A later call hands the running task the new Home
		// and resets its progress to 0 instead of starting another, until clearWelcomeTask empties
		// the field.
		if(welcomeTask==null){
			welcomeTask = new WelcomeTask(context, next);
			welcomeTask.startTask();
		}
		else{
			welcomeTask.setNext(next);
			welcomeTask.updateProgress(0);
		}
	}
	
	public static void clearWelcomeTask(){
		welcomeTask=null;
	}
	

	private void initializeDB(ChecklistApp chklstApp) {
		baseDAO = new BaseDAO();
		DatabaseManager.initializeInstance(baseDAO);
		DatabaseManager.getInstance().openDatabase();
		DatabaseManager.getInstance().closeDatabase();
	}


	public static void initializeUser(Context context) {
		String lang = User.getUserLanguage(context);
		User.setLang(context, lang);
		UserController uc = new UserController(context);
		uc.registerDailyReminder();
	}


	public static void initImageLoader(Context context) {
		try{
				// A failure here is only logged, so startup still completes.
				Fresco.initialize(context);
			
		}
		catch(Exception e){
			Log.e("ChecklistApp", "initImageLoader"+e.getMessage());
		}
	}
	
	public static Context getAppContext(){
		return context;
	}
	
	public static void setAppContext(Context _context){
		// First caller wins: once onCreate or an earlier call has set the context, later values
		// are ignored.
		if(context==null){
			context = _context;
		}
	}

}
