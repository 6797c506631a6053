/*
 * Turns checklist JSON into stored Task rows by two routes. parseChecklists and parseChecklist
 * pass TaskJSON trees to saveTask. saveTask walks each tree depth first, resolves owner, assignee
 * and sharing ids to local contact ids, stores every node with taskDAO.addTask(task, true) and
 * schedules its reminders. The template methods store a checklist and its subtasks recursively,
 * and when not customized they queue Add and Notes commands on the SyncManager. Contact lookups
 * use contactCache when it is set and contactDAO otherwise. Before template parsing, set json, the
 * starting position and the progress controller; accountId is read only in parseChecklists.
 */
package com.norrilia.android.api.parsers;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.api.parsers.models.TasksJSON;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistsParserJson extends JsonParser{

	/**
	 * Static, so it is shared by every instance. It is reset per top-level checklist and numbered
	 * in pre-order by saveTask: a checklist with children A (which has child A1) and B gets
	 * checklist 0, A 1, A1 2, B 3.
	 */
	static int listOrder = 0;
	TasksJSON tasks;
	Context context;
	TaskDAO taskDAO;
	ContactDAO contactDAO;
	ContactCache contactCache;
	private String accountId;
	SyncManager syncManager;
	/**
	 * Next position for non-customized template checklists, starting from setPosition. Starting at
	 * 5, three new templates get 5, 6 and 7. A template skipped because its name already exists
	 * does not use a value.
	 */
	private int position = 0;
	private TemplateController progress;
	String json;


	public ChecklistsParserJson(Context context) {
		this.context = context;
		this.taskDAO = new TaskDAO();
		this.contactDAO = new ContactDAO();
		this.syncManager = new SyncManager(context);
	}

	public ChecklistsParserJson(TasksJSON tasks, TaskDAO taskDAO, ContactCache contactCache, Context context) {
		this.tasks = tasks;
		this.taskDAO = taskDAO;
		this.contactCache = contactCache;
		this.context = context;
		this.syncManager = new SyncManager(context);
	}

	public ChecklistsParserJson(String json, TaskDAO taskDAO, Context context) {
		this.json = json;
		this.taskDAO = taskDAO;
		this.contactDAO = new ContactDAO();
		this.context = context;
		this.syncManager = new SyncManager(context);
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Parse the checklists (including tasks) received from the service
	 */
	public boolean parseChecklists() throws Exception {
		boolean success = false;
		// Unsaved placeholder parent. saveTask reads its id, level, topId and checklist flag for
		// each top-level checklist, and each stored checklist is appended to its subtask list.
		Task parent = new Task();
		try {
			accountId = User.getAccountId(context);
			if (tasks!=null) {
				for(TaskJSON checklist:tasks.getTasks()) {
					listOrder = 0;
					saveTask(checklist, parent);
				}
				success = true;
			}
		}
		catch (Exception e) {
			// Only the message is kept; the original exception is not chained as the cause.
			throw(new Exception("Could not parse Checklists:"+e.getMessage()));
		}
		// Stays false only when no TasksJSON was given to the constructor.
		return success;
	}

	public void parseChecklistTemplates(boolean isCustomized) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Deserializes the json field with Jackson into a list of templates.
			TasksJSON tasks = objectMapper.readValue(json, TasksJSON.class);
			if (tasks!=null) {
				for(TaskJSON jTask:tasks.getTasks()) {
					try {
						// Each template has its own try, so one failure does not stop the rest.
						// parseChecklistTemplate catches its own errors, so progress advances once
						// per template, including skipped ones.
						parseChecklistTemplate(jTask, isCustomized);
						progress.increaseProgress();
					}
					catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:"+e.getMessage());
		}
	}
	
	/**
	 * Returns null when a non-customized template's name is already stored, the stored task on
	 * success, or the unsaved, partly filled task if an exception was caught.
	 */
	private Task parseChecklistTemplate(TaskJSON jTask, boolean isCustomized) {
		Task task = new Task();
		try {
			String name = jTask.getName();
			// getChecklistId returns -1 when no checklist has this name, so any other value means
			// it is skipped and nothing is stored or queued.
			if (isCustomized==false && taskDAO.getChecklistId(name)>-1) {
				//If current checklists is not customized, then don't overwrite current checklist
				task = null;
			}
			else {
				// Customized templates keep the server id and position. Others take the next local
				// position.
				if (isCustomized) {
					task.setExtId(jTask.getId());
					task.setPosition(jTask.getPosition());
				}
				else {
					task.setPosition(position++);
				}
				task.setName(name);
				task.setStatus(Task.STATUS_OPEN);
				task.setNotes(jTask.getNotes());
				task.setSubtasksCount(jTask.getSubTasksCount());
				task.setOwnerId(0L);
				task.setAssignedTo(0L);
				task.setParentId(0L);				
				// The task is replaced with addTask's result, and isCustomized is passed through
				// as the second argument.
				task = taskDAO.addTask(task, isCustomized);
				
				//Queue sync commands for the task and its notes when not customized
				if (isCustomized==false) {
					// Queued after addTask so the command carries the stored id.
					Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
	            	syncManager.add(command, false);
					if (StringUtils.isEmpty(task.getNotes())==false) {
						command = new Notes(task.getId(), task.getNotes());
						syncManager.add(command, false);					
					}
				}
				
				// Children recurse with the stored checklist as parent, so they receive its id.
				TaskJSON.Subtasks subtasks = jTask.getSubTasks();
				List<TaskJSON> tasks = subtasks.getTasks();
				if (tasks!=null) {
					for(TaskJSON t:tasks) {
						parseTaskTemplate(t, task, isCustomized);
					}
				}				
			}
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:"+e.getMessage());
		}
		return task;	
	}
	
	/**
	 * Stores one template subtask and its descendants under parent. Position always comes from the
	 * JSON here, and errors are logged per subtree so siblings still load.
	 */
	private void parseTaskTemplate(TaskJSON jTask, Task parent, boolean isCustomized) {
		Task task = new Task();
		try {
			if (isCustomized) {
				task.setExtId(jTask.getId());
			}
			task.setName(jTask.getName());
			task.setPosition(jTask.getPosition());
			task.setNotes(jTask.getNotes());
			task.setOwnerId(0L);
			task.setAssignedTo(0L);
			task.setSubtasksCount(jTask.getSubTasksCount());
			task.setParentId(parent.getId());
			// The object added to the parent's list is the one built here, before task is
			// reassigned to addTask's result.
			parent.getSubTasks().add(task);
			task = taskDAO.addTask(task, isCustomized);
			
			//Queue sync commands for the task and its notes when not customized
			if (isCustomized==false) {
				Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
            	syncManager.add(command, false);
				if (StringUtils.isEmpty(task.getNotes())==false) {
					command = new Notes(task.getId(), task.getNotes());
					syncManager.add(command, false);					
				}
			}
			
			TaskJSON.Subtasks subtasks = jTask.getSubTasks();
			List<TaskJSON> tasks = subtasks.getTasks();
			if (tasks!=null) {
				for(TaskJSON t:tasks) {
					// The stored task becomes the parent, so nesting depth follows the JSON.
					parseTaskTemplate(t, task, isCustomized);
				}
			}				
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:"+e.getMessage());
		}
	}	
	
	/**
	 * Reads one template from the json field with org.json. For customized templates, getInt makes
	 * position and subTasksCount required; a missing key throws into the catch and returns an
	 * unsaved task. Unlike the Jackson route, addTask always gets false here.
	 */
	public Task parseChecklistTemplate(boolean isCustomized) {
		Task task = new Task();
		try {
			JSONObject jTask = new JSONObject(json);
			String name = jTask.optString("name");
			if (isCustomized==false && taskDAO.getChecklistId(name)>-1) {
				//If current checklists is not customized, then don't overwrite current checklist
				task = null;
			}
			else {
				if (isCustomized) {
					task.setExtId(getJsonOptString(jTask, "id"));
					task.setPosition(jTask.getInt("position"));
					task.setSubtasksCount(jTask.getInt("subTasksCount"));
				}
				else {
					task.setPosition(position++);
				}
				task.setName(name);
				task.setStatus(Task.STATUS_OPEN);
				task.setNotes(getJsonOptString(jTask, "notes"));
				String mediaIds = getJsonOptString(jTask, "medias");
				// A medias string that is the literal "[]" counts as no media.
				boolean hasMedia = mediaIds!=null && StringUtils.equals("[]",mediaIds)==false;
				if (hasMedia) {
					task.setMediaIds(mediaIds);
				}
				task.setOwnerId(0L);
				task.setAssignedTo(0L);
				task.setParentId(0L);				
				task = taskDAO.addTask(task, false);
				
				//Queue sync commands for the task and its notes when not customized
				if (isCustomized==false) {
					Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
	            	syncManager.add(command, false);
					if (StringUtils.isEmpty(task.getNotes())==false) {
						command = new Notes(task.getId(), task.getNotes());
						syncManager.add(command, false);					
					}
				}
				// Subtasks sit under tasks.tasks. A missing outer "tasks" object throws into the
				// catch after the checklist has already been stored and queued.
				JSONObject subTaskParent = jTask.getJSONObject("tasks");
				JSONArray tasks = subTaskParent.optJSONArray("tasks");
				if (tasks!=null) {
					for(int i=0;i<tasks.length();i++) {
						parseTaskTemplate(tasks.getJSONObject(i), task, isCustomized);
					}
				}				
			}
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:"+e.getMessage());
		}
		return task;		
	}
	
	/**
	 * org.json counterpart for subtasks. position and subTasksCount are required through getInt.
	 */
	private void parseTaskTemplate(JSONObject jTask, Task parent, boolean isCustomized) {
		Task task = new Task();
		try {
			if (isCustomized) {
				task.setExtId(getJsonOptString(jTask, "id"));
			}
			task.setName(getJsonOptString(jTask, "name"));
			task.setPosition(jTask.getInt("position"));
			task.setNotes(getJsonOptString(jTask, "notes"));
			task.setSubtasksCount(jTask.getInt("subTasksCount"));
			String mediaIds = getJsonOptString(jTask, "medias");
			// Same rule as for checklists: null or "[]" leaves the media ids unset.
			boolean hasMedia = mediaIds!=null && StringUtils.equals("[]",mediaIds)==false;
			if (hasMedia) {
				task.setMediaIds(mediaIds);
			}			
			task.setOwnerId(0L);
			task.setAssignedTo(0L);
			task.setParentId(parent.getId());
			parent.getSubTasks().add(task);
			task = taskDAO.addTask(task, isCustomized);
			
			//Queue sync commands for the task and its notes when not customized
			if (isCustomized==false) {
				Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
            	syncManager.add(command, false);
            	if (StringUtils.isEmpty(task.getNotes())==false) {
					command = new Notes(task.getId(), task.getNotes());
					syncManager.add(command, false);					
				}
			}
			
			JSONObject subTaskParent = jTask.getJSONObject("tasks");
			JSONArray tasks = subTaskParent.optJSONArray("tasks");
			if (tasks!=null) {
				for(int i=0;i<tasks.length();i++) {
					parseTaskTemplate(tasks.getJSONObject(i), task, isCustomized);
				}
			}				
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:"+e.getMessage());
		}		
	}
	
	/**
	 * Maps one TaskJSON node to a Task, stores it and recurses into its children. On any exception
	 * it logs through ChecklistLogger and returns whatever task holds at that point, which may be
	 * null or unsaved.
	 */
	public Task saveTask(TaskJSON jTask, Task parent) {
		Task task = new Task();
		try {
			task.setExtId(jTask.getId());
			task.setName(jTask.getName());
			int status = jTask.getStatus();
			// Only 1 and -1 pass through; any other status, such as 2, becomes 0.
			if (status!=1 && status!=-1) {
				status = 0;
			}
			task.setStatus(status);
			int importance = jTask.getImportance();
			// Any importance other than HIGH, including unknown values, becomes LOW.
			if (importance!=Task.Importance_HIGH) {
				importance = Task.Importance_LOW;
			}
			task.setImportance(importance);
			String dueDate = jTask.getDueDate();
			if (StringUtils.isEmpty(dueDate)==false) {
				//Verify that the date is in correct format
				try {
					// Parsing and re-formatting with the same formatter stores the date in that
					// formatter's form. A string it cannot parse leaves the due date unset.
					Date date = RemindersController.taskDateFormatter.parse(dueDate);
					dueDate = RemindersController.taskDateFormatter.format(date);
					task.setDueDate(dueDate);
				}
				catch (Exception e) {
					//if invalid date format, then ignore
				}
			}
			task.setDueDateTime(jTask.getDueDateTime());
			task.setReminderType(jTask.getReminderType());
			task.setReminderWhen(jTask.getReminderWhen());
			task.setPosition(jTask.getPosition());
			task.setNotes(jTask.getNotes());
			task.setSubtasksCount(jTask.getSubTasksCount());
			task.setMediaIds(jTask.getMedias());
			String ownerId = jTask.getOwnerId();
			String sharedContacts = jTask.getSharedContacts();
			this.updateSharedContacts(task, sharedContacts);
	        String sharedAccounts = jTask.getSharedAccounts();
	        this.updateSharedAccounts(task, sharedAccounts);			
			// An owner id of 0 covers both the current account and an owner with no local contact.
			if (StringUtils.equals(accountId, ownerId)) {
				task.setOwnerId(0L);
			}
			else {
				Long contactId = this.getIdByAccountId(ownerId);
				if (contactId==null) {
					task.setOwnerId(0L);
				}
				else {
					task.setOwnerId(contactId);
				}
			}
			this.setAssignTo(jTask, task);
			// Children of a checklist keep the default level; deeper tasks get the parent's level
			// plus one.
			if (parent.isChecklist()==false) {
				task.setLevel(parent.getLevel()+1);
			}
			task.setTopId(parent.getTopId());
			task.setQType(jTask.getQType());
			task.setTeamId(jTask.getTeamId());
			task.setQMeta(jTask.getQMeta());
			task.setANotes(jTask.getANotes());
			task.setAValue(jTask.getAValue());
			task.setResponder(jTask.getResponder());
			if (jTask.getAnswered()!=null) {
				task.setAnswered(jTask.getAnswered().getTime());
			}
			// Numbered before the recursive calls, which gives the pre-order described on the
			// field.
			task.setListOrder(listOrder++);
			task.setParentId(parent.getId());			
			parent.getSubTasks().add(task);
			task = taskDAO.addTask(task, true);
			// A null from addTask becomes an exception, so the catch logs it together with the
			// JSON node.
			if (task==null) {
				throw(new Exception("ChecklistsParserJson.saveTask:Saving did not work:Got empty task:"+jTask));
			}
			// Alarms are created from the stored task returned by addTask.
			if (task.hasDueDateReminder()) {
				RemindersController.createDueDateAlarm(context, task);
			}
			if (task.hasRepeatReminder()) {
				RemindersController.createRepeatAlarm(context, task);
			}
			TaskJSON.Subtasks subTasks = jTask.getSubTasks();
			if (subTasks!=null && subTasks.getTasks()!=null) {
				for(TaskJSON sub:subTasks.getTasks()) {
					// Children are appended to the stored task, which is what parseChecklist
					// counts afterwards.
					saveTask(sub, task);
				}
				// Empties the parsed child list once it is saved, so walking the same TasksJSON
				// again stores no children.
				subTasks.getTasks().clear();
			}
		}
		catch (Exception e) {
			ChecklistLogger.exception("ChecklistsParserJson.saveTask:Saving did not work:"+
		                            	(task==null?"empty task":task.toString())+":"+e.toString(),e);
		}
		return task;		
	}
	
	/**
	 * A null assignee or the current account gives 0. Otherwise the contact is looked up; if it is
	 * found, its id and avatar are copied, and if not, 0 is set and logged.
	 */
	protected void setAssignTo(TaskJSON jTask, Task task) {
		String sAssignedTo = jTask.getAssignedTo();
		if (sAssignedTo!=null && !StringUtils.equals(sAssignedTo, this.accountId)) {
			Contact contact = this.loadByAccountId(sAssignedTo);
			if (contact==null) {
				task.setAssignedTo(0L);
				Log.e("ChecklistsParser.assign","Cannot find assignedTo:"+sAssignedTo+":task:"+task);
			}
			else {
				task.setAssignedTo(contact.getId());
				task.setAssignedToAvatar(contact.getSmartAvatar());
			}
		}
		else {
			task.setAssignedTo(0L);
		}
	}
	
	/**
	 * Splits on commas with any surrounding spaces. For "a1, me ,a2" with accountId "me", only a1
	 * and a2 are looked up. Ids without a local contact are logged and dropped, and a list is
	 * always set, empty if no ids are given.
	 */
	private void updateSharedAccounts(Task task, String extIds) {
		List<Long> sharedAccountIds = new ArrayList<Long>();
		if (StringUtils.isEmpty(extIds)==false) {
			List<String> lExtIds = Arrays.asList(extIds.split("\\s*,\\s*"));
			for(String extId:lExtIds) {
				//do not add the current account id to the list
				if (!StringUtils.equals(extId, this.accountId)) {
					Long id = getIdByAccountId(extId);
					if (id==null) {
						Log.e("ChecklistsParserJson","updateSharedAccounts.Could not find internal id:"+extId+":Task:"+task);
					}
					else {
						sharedAccountIds.add(id);
					}
				}
			}
		}
		task.setShareAccountIds(sharedAccountIds);
	}
	
	/**
	 * Same splitting as for accounts, but resolved through contact ids and without excluding the
	 * current account.
	 */
	private void updateSharedContacts(Task task, String extIds) {
		List<Long> sharedContactIds = new ArrayList<Long>();
		if (StringUtils.isEmpty(extIds)==false) {
			List<String> lExtIds = Arrays.asList(extIds.split("\\s*,\\s*"));
			for(String extId:lExtIds) {
				Long id = getIdByContactId(extId);
				if (id==null) {
					Log.e("ChecklistsParserJson","updateSharedContacts.Could not find internal id:"+extId+":Task:"+task);
				}
				else {
					sharedContactIds.add(id);
				}
			}
		}
		task.setShareContactIds(sharedContactIds);
	}

	/**
	 * Starting value for the template position counter.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Receives one increaseProgress call per template in parseChecklistTemplates.
	 */
	public void setProgress(TemplateController templateController) {
		this.progress = templateController;
	}
	
	public Long getIdByContactId(String contactId) {
		// Without a contact cache, lookups go to contactDAO.
		return contactCache==null?contactDAO.getIdByContactId(contactId):contactCache.getIdByContactId(contactId);
	}

	/**
	 * Same cache-or-DAO choice; callers treat null as an unknown account.
	 */
	public Long getIdByAccountId(String accountId) {
		return contactCache==null?contactDAO.getIdByAccountId(accountId):contactCache.getIdByAccountId(accountId);
	}

	public Contact loadByAccountId(String accountId) {
		return contactCache==null?contactDAO.loadByAccountId(accountId):contactCache.loadByAccountId(accountId);
	}

	/**
	 * Parses a single task from the JSON string, saves it and returns
	 * the first sub task of the saved task, or null if there is none.
	 */
	public Task parseChecklist() {
		Task task = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Deserializes a single TaskJSON with Jackson from the json field.
			TaskJSON jTask = objectMapper.readValue(json, TaskJSON.class);
			if (jTask!=null) {
				Task parent = new Task();
				// listOrder is not reset here, so numbering continues from its current static
				// value. parent becomes the stored task, whose subtask list was filled by the
				// recursive saveTask calls.
				parent = this.saveTask(jTask, parent);
				if (parent.getSubTasksSize()>0) {
					task = parent.getSubTaskAtPosition(0);
				}
			}
		}
		catch (Exception e) {
			Log.e(ChecklistsParserJson.class.toString(), "parseChecklist.Parsing did not work:"+e.getMessage());
		}
		return task;		
	}	
}
