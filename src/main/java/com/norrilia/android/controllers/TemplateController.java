/*
 * Installs welcome checklists on first start and fetches, searches and customizes checklist
 * templates through the API. addWelcomeTemplates builds local checklists from the app
 * configuration through TaskController. It then imports the server templates listed for the
 * language, placing them after the checklists it created. A WelcomeTask given through setProgress
 * gets a maximum of configured root templates plus server template ids, and increaseProgress
 * advances it. The fetch methods run an API command and pass its JSON to a parser, returning null
 * when the command fails or parsing throws.
 */
package com.norrilia.android.controllers;

import android.content.Context;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.commands.template.CustomizeByUrl;
import com.norrilia.android.api.commands.template.Get;
import com.norrilia.android.api.commands.template.GetByUrl;
import com.norrilia.android.api.commands.template.GetMultiple;
import com.norrilia.android.api.commands.template.List;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.TemplateParserJson;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.ChecklistTemplateConfiguration;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Original;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.utils.WelcomeTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class TemplateController {
	
	private Context context;
	private TaskController taskController;
	private WelcomeTask progress;
	private int totalItems;
	private int count;
	
	public static final String TEMPLATES_TUTORIAL_CHECKLIST_NAME = "templates.tutorial.checklist.name";
	
	
	public TemplateController(Context context){
		this.context = context;
		taskController = new TaskController(context);
	}
	
	/*
	 * Adds the welcome templates at root level.
	 * The templates are taken from the general configuration of the app.
	 */
	public boolean addWelcomeTemplates(){
		
		if (Globals.getBoolean("WELCOME_CREATED", false, context)) return false;//Welcome templates are only created once per app instance
		
		try {
			
			// The flag is set before any work, so the early returns below leave it set and are not
			// retried; only an exception clears it again.
			Globals.saveBoolean("WELCOME_CREATED", true, context);
			
			User user = User.getInstance(context);
			if (user == null) return false;
			
			String welcomeAdded = user.getSetting("welcome_templates_added");
			// The per-user setting is checked in addition to the per-install flag and is set at
			// the end of a successful run.
			if ("true".equals(welcomeAdded)) return false;
			
			AppConfig appConfig = AppConfigManager.getAppConfig(context);
			
			ChecklistTemplateConfiguration checklistTemplateConfig = appConfig.getChecklistTemplates();
			if (checklistTemplateConfig == null) return false;
			
			Task parent = null;
			
			String language = User.getUserLanguage(context);
			
			int tasksCount = 0;
			if (checklistTemplateConfig != null && checklistTemplateConfig.getSubTasks() != null){
				tasksCount = checklistTemplateConfig.getSubTasks().size();
			}
			
			// comCount is taken for the user's language, before the fallback to en below.
			int comCount = calcComCount(checklistTemplateConfig, language);
			totalItems = tasksCount + comCount;
			if (progress != null) progress.setMax(totalItems);
			
			// The returned position is where the imported server templates begin.
			int pos = createWelcomeTemplateTasks(parent, checklistTemplateConfig);
			
			if (!"nl".equals(language)){
				language = "en";//Install default language
			}
			
			importChecklistComTemplates(pos, checklistTemplateConfig.getTemplates(), language);
			
			new UserController(context).setSettings("welcome_templates_added", "true", false);//Avoid doing it twice for this user
		} catch(Exception e) {
			Globals.saveBoolean("WELCOME_CREATED", false, context);//Reset flag to allow a later retry
		}
		
		// Returned both on success and after an exception has reset the flag.
		return true;
	}
	
	/**
	 * Counts the comma-separated template ids for the language: "a,b,c" gives 3. A missing config,
	 * map or entry gives 0.
	 */
	private int calcComCount(ChecklistTemplateConfiguration config, String language){
		int total = 0;
		if (config == null) return 0;
		if (config.getTemplates() == null) return 0;
		
		String cTemplates = config.getTemplates().get(language);
		if (cTemplates == null) return 0;
		if (cTemplates != null){
			String cTemplatesSplitted[] = cTemplates.split(",");
			if (cTemplatesSplitted != null){
				total = cTemplatesSplitted.length;
			}
		}
		return total;
	}
	
	/**
	 * Creates the configured templates recursively. At root, positions start after the existing
	 * checklists. With 4 existing checklists and 2 created, the new ones get positions 4 and 5 and
	 * the method returns 6, which the import uses as its start position.
	 */
	private int createWelcomeTemplateTasks(Task parent, ChecklistTemplateConfiguration config){
		//Root level checklists are placed after the existing ones
		int pos = 0;
		
		TaskDAO taskDAO = new TaskDAO();
		int checklists = taskDAO.getChecklistsCount();
		
		// Only the root level is offset by the existing checklists; the children of each parent
		// start at 0.
		if (parent == null){
			pos = checklists;
			checklists = checklists + 1;//One more checklists created
		}
		
		for(ChecklistTemplateConfiguration subTemplate: config.getSubTasks()){
			try {
				String name = StringUtils.getResource(subTemplate.getName(), context);
				// Names are resolved as resources first. An existing root checklist with the same
				// name is skipped and uses no position.
				if (parent != null || !taskController.isChecklistExists(name)){//Root checklists only if they do not exist
					// Sync is turned off only when the template's sync value is "never".
					Task task = taskController.add(parent, name, pos++, !"never".equals(subTemplate.getSync()));
					
					String notes = subTemplate.getNotes();
					if (notes != null){
						notes = StringUtils.getResource(subTemplate.getNotes(), context);
						taskController.updateNotes(task, notes);
					}
					
					String important = subTemplate.getImportant();
					if ("10".equals(important)){
						taskController.updateImportance(task, 10);
					}
					
					String status = subTemplate.getStatus();
					if ("1".equals(status)){
						taskController.updateStatus(task.getId(), 1);
					}
					
					String sDueDateDays = subTemplate.getDueDateDays();
					if (sDueDateDays != null && !"".equals(sDueDateDays)){
						try {
							int dueDateDays = Integer.parseInt(sDueDateDays);
							Calendar cal = Calendar.getInstance();
							// The due date is today plus the configured days, set to 10:00 local
							// time. A non-numeric value throws, is printed, and leaves the task
							// without a due date.
							cal.add(Calendar.DAY_OF_MONTH, dueDateDays);
							// The alarm rings at the stored due time, 10:00, as BootService re-arms it.
							cal.set(Calendar.HOUR_OF_DAY, 10);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							
							SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							String dueDate = sdfDate.format(cal.getTime());
							String dueTime = "10:00";
							
							boolean updated = taskController.updateDueDate(task, dueDate, dueTime);
							if (updated){
								//Add reminder
								RemindersController.createAlarm(context, RemindersController.INVALID_INT, (int) task.getId(), (int) task.getId(), cal.getTimeInMillis());
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					
					// Recurses with the new task as parent, so subtemplates become its subtasks,
					// positioned from 0.
					createWelcomeTemplateTasks(task, subTemplate);
					
					// Only root checklists advance progress, matching the tasksCount part of
					// totalItems.
					if (parent == null) increaseProgress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return pos;
	}
	
	private void importChecklistComTemplates(int pos, Map<String, String> templateIdsMap, String language){
		if (templateIdsMap == null) return;
		
		String cTemplates = templateIdsMap.get(language);
		if (cTemplates == null) return;
		
		// The whole comma-separated id string goes to a single GetMultiple command.
		GetMultiple command = new GetMultiple(cTemplates);
		try {
			if (!command.execute(context)) return;
		} catch (IOException e) {
			return;
		}
		
		ChecklistsParserJson parser = new ChecklistsParserJson(command.getResult(), new TaskDAO(), context);
		// Imported checklists are numbered from pos, and the parser receives this controller for
		// progress updates.
		parser.setPosition(pos);
		parser.setProgress(this);
		
		try {
			parser.parseChecklistTemplates(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a folder task holding the matching templates, or null when the request fails or
	 * parsing throws.
	 */
	public Task searchTemplates(String locale, String query, int page, int perPage){
		Task templateFolder = null;
		
		List command = new List(locale, query, page, perPage);
		
		try {
			if (!command.execute(context)) return templateFolder;
		} catch (IOException e) {
			return templateFolder;
		}
		
		TemplateParserJson parser = new TemplateParserJson(command.getResult());
		try {
			templateFolder = parser.parseTemplates();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateFolder;
	}
	
	/**
	 * Fetches one template by slug; a failed request or parse error gives null.
	 */
	public Task getTemplate(String slug){
		Task template = null;
		
		Get command = new Get(slug);
		
		try {
			if (!command.execute(context)) return template;
		} catch (IOException e) {
			return template;
		}
		
		TemplateParserJson parser = new TemplateParserJson(command.getResult());
		try {
			template = parser.parseTemplate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return template;
	}
	
	/**
	 * Asks the API to customize the template and parses the returned checklist with a new TaskDAO.
	 * IOException and BadCredentials give null, and parse errors are logged with the slug.
	 */
	public Task customizeTemplate(String slug){
		Task template = null;
		
		Customize command = new Customize(slug);
		
		try {
			if (!command.execute(context)) return template;
		} catch (IOException | BadCredentials e) {
			return template;
		}
		
		TaskDAO taskDAO = new TaskDAO();
		ChecklistsParserJson parser = new ChecklistsParserJson(command.getResult(), taskDAO, context);
		try {
			template = parser.parseChecklistTemplate(true);
		} catch (Exception e) {
			ChecklistLogger.exception("TemplateController.customizeTemplate.parse:" + slug, e);
		}
		return template;
	}
	
	public Task getTemplateByUrl(String url){
		Task template = null;
		
		GetByUrl command = new GetByUrl(url);
		if (!command.execute(context)) return null;
		
		TemplateParserJson parser = new TemplateParserJson(command.getResult());
		try {
			template = parser.parseTemplate();
			// The raw JSON is kept on the template, so customizeTemplateByUrl can parse it when
			// there is no account.
			template.setOriginalJson(command.getResult());
		} catch (Exception e) {
			e.printStackTrace();
			template = null;
		}
		
		return template;
	}
	
	public Task customizeTemplateByUrl(Task template){
		Task checklist = null;
		String raw = null;
		
		if (template == null) return null;
		
		Original original = template.getOriginal();
		if (original == null) return null;
		
		//Request API to Customize the Template via URL using the DAO & parser
		String url = original.getTemplateUrl();
		boolean hasAccount = User.isHasAccount(context);
		
		// With an account, the server customizes the template; without one, the JSON kept by
		// getTemplateByUrl is parsed. The same flag is passed to the parser.
		if (hasAccount){
			CustomizeByUrl command = new CustomizeByUrl(url);
			try {
				if (!command.execute(context)) return null;
			} catch (IOException | BadCredentials e) {
				return null;
			}
			raw = command.getResult();
		} else {
			raw = template.getOriginalJson();
		}
		
		TaskDAO taskDAO = new TaskDAO();
		ChecklistsParserJson parser = new ChecklistsParserJson(raw, taskDAO, context);
		try {
			checklist = parser.parseChecklistTemplate(hasAccount);
		} catch (Exception e) {
			ChecklistLogger.exception("TemplateController.customizeTemplateByUrl.parse:" + url, e);
		}
		return checklist;
	}
	
	public void setProgress(WelcomeTask progress){
		this.progress = progress;
	}
	
	/**
	 * Called for each root welcome checklist and available to the parser. With no WelcomeTask set
	 * it only counts.
	 */
	public void increaseProgress(){
		count = count + 1;
		if (progress != null){
			progress.updateProgress(count);
		}
	}
}
