/*
 * Applies every change to tasks in the local store. Each local mutator checks or loads a task
 * through TaskDAO and writes the change. When the task's sync flag is set, it also queues a
 * matching Command on the SyncManager, and most local mutators then refresh the widget. The
 * methods ending in Ext find tasks by extId, write only locally, throw MessageProcessorException
 * when a task or contact is missing, and post TaskChangedEvent on the bus so listeners reload.
 * Tasks form a tree linked by parent id (0 is top level), with sibling positions shifted on
 * insert, move and delete, and sharing, assignment and completion carried through that tree
 * recursively.
 */
package com.norrilia.android.controllers;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.task.ANotes;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Answer;
import com.norrilia.android.api.commands.task.Assign;
import com.norrilia.android.api.commands.task.Due;
import com.norrilia.android.api.commands.task.Importance;
import com.norrilia.android.api.commands.task.Move;
import com.norrilia.android.api.commands.task.Name;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.commands.task.RepeatReminder;
import com.norrilia.android.api.commands.task.RunChecklist;
import com.norrilia.android.api.commands.task.Share;
import com.norrilia.android.api.commands.task.Status;
import com.norrilia.android.api.commands.task.UnShare;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.gcm.MessageProcessorException;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.StatusUpdateResult;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TaskController {
	/**
	 * The context is used for preferences, resources, alarms and widget refreshes, and it is
	 * passed to the SyncManager built in the constructor.
	 */
	Context context;
	SyncManager syncManager;
	TaskDAO taskDAO;
	ContactDAO contactDAO;
	MediaDAO mediaDAO;
	
	/**
	 * Each instance builds its own SyncManager and DAOs and registers itself on the shared bus as
	 * soon as it is constructed.
	 */
	public TaskController(Context context) {
		this.context = context;
		syncManager = new SyncManager(context);
		taskDAO = new TaskDAO();
		contactDAO = new ContactDAO();
		mediaDAO = new MediaDAO();
		BusProvider.getInstance().register(this);	// register bus messaging
	}
	
	// by parentId:Task
	public Task add(long
			parentId, String name, int position, boolean sync) {
		// A parentId of 0 means top level, so no parent is loaded. Otherwise the parent row is
		// loaded and the Task-based add inherits its sync flag and share lists. If that load
		// returns null, the Task overload also treats the task as top level.
		Task task;
		if (0 == parentId) {
			task = this.add(null, name, position, sync);
		} else {
			Task parent = taskDAO.load(parentId);
			task = this.add(parent, name, position, sync);
		}
		return task;
	}
	
	// by parentExtId:boolean
	public boolean addExt(String extId, String extParentId, String name, int position) throws MessageProcessorException {
		// Inserts only when no task with this extId exists yet. A repeated message for the same
		// extId changes nothing and still returns true.
		Task task = taskDAO.loadExt(extId);
		if (null == task) {
			Task parent = null;
			long parentId = 0;
			// A null parent extId, or one that matches no task, leaves parentId at 0, so the task
			// is inserted at top level.
			if (null == extParentId) {
				// do nothing
			} else {
				parent = taskDAO.loadExt(extParentId);
				if (null == parent) {
					// do nothing
				} else {
					parentId = parent.getId();
				}
			}
			// Unlike the Task-based add, this path queues no Add command.
			task = taskDAO.insert(extId, parentId, name, position, true);
			if (null == task) {
				throw new MessageProcessorException("Could not find task with extId:after insert:" + extId);
			}
			// A child of a shared parent inherits the parent's account and contact share lists.
			// They are copied onto the task and stored through their comma-separated forms.
			if (null != parent 
					&&
				(
					null != parent.getShareAccountIds()
						||
					null != parent.getShareContactIds()
					)
			) {
				List<Long> shareAccountIds = parent.getShareAccountIds();
				if (null != shareAccountIds) {
					shareAccountIds = new LinkedList<Long>(shareAccountIds);		// copy so the parent's list is not shared
				}
				List<Long> shareContactIds = parent.getShareContactIds();
				if (null != shareContactIds) {
					shareContactIds = new LinkedList<Long>(shareContactIds);		// copy so the parent's list is not shared
				}
				task.setShareAccountIds(shareAccountIds);
				task.setShareContactIds(shareContactIds);
				taskDAO.updateShare(task.getId(), task.getCommaSeparatedShareAccountIds(), task.getCommaSeparatedShareContactIds());				
			}
			WidgetUpdater.updateWidget(context);
			// A top-level insert posts the no-argument event, while a child insert posts an event
			// for its parent's id.
			if (null == parent) {
				BusProvider.getInstance().post(new TaskChangedEvent());
			} else {
				BusProvider.getInstance().post(new TaskChangedEvent(parent.getId()));
			}
		}
		return true;
	}
	
	// by parent:Task
	public Task add(
			Task parent, String name, int position, boolean sync) {
		// When a parent is given, its sync flag replaces the sync argument. The whole subtree
		// under a synced list therefore stays synced, and one under an unsynced list stays
		// unsynced.
		long parentId = 0;
		if (null == parent) {
			//empty here in case parent will be needed
		} else {
			parentId = parent.getId();
			sync = parent.isSync();
		}
		// Only a non-empty name whose first code point is not uppercase goes through capitalize.
		// An empty or null name is inserted as given.
		if (!StringUtils.isEmpty(name) && !Character.isUpperCase(name.codePointAt(0)))
			name = StringUtils.capitalize(name);

		Task task = null;
		task = this.taskDAO.insert(parentId, name, position, sync);
		// A failed insert returns null and skips the share, sync and widget steps.
		if (null == task) {
			//do nothing
		} else {
			if (null != parent 
					&&
				(
					null != parent.getShareAccountIds()
						||
					null != parent.getShareContactIds()
					)
			) {
				List<Long> shareAccountIds = parent.getShareAccountIds();
				if (null != shareAccountIds) {
					shareAccountIds = new LinkedList<Long>(shareAccountIds);		// copy so the parent's list is not shared
				}
				List<Long> shareContactIds = parent.getShareContactIds();
				if (null != shareContactIds) {
					shareContactIds = new LinkedList<Long>(shareContactIds);		// copy so the parent's list is not shared
				}
				task.setShareAccountIds(shareAccountIds);
				task.setShareContactIds(shareContactIds);
				taskDAO.updateShare(task.getId(), task.getCommaSeparatedShareAccountIds(), task.getCommaSeparatedShareContactIds());				
			}
			// The Add command carries the new task's local id, its parent id, the possibly
			// capitalized name and the requested position.
			if (task.isSync()) {
				Command command = new Add(task.getId(), parentId, name, position);
				this.syncManager.add(command);
			}
			WidgetUpdater.updateWidget(context);
		}
		
		return task;
	}
	
	/**
	 * The parent is read from the task
	 */
	public Task add(Task task) {
		// Returns null without inserting when the task names a parent id that does not exist.
		Task add = null;

		// check parent id exists
		if (0 != task.getParentId()) {
			if (!this.taskDAO.exists(task.getParentId())) return add;
		}
		
		// set sync at task level
		if (0 != task.getParentId()) {
			// Sync is taken from the parent row, while a top-level task keeps the flag the caller
			// already set on it.
			task.setSync(this.taskDAO.getSync(task.getParentId()));
		}
		
		// insert
		add = this.taskDAO.insert(task);
		
		// A synced insert queues a Customize command keyed by the inserted task's extId rather
		// than an Add command.
		if (add.isSync()) {
			// customize
			Command command = new Customize(add.getExtId());
			this.syncManager.add(command);
		}
				
		// widget needs updating
		WidgetUpdater.updateWidget(context);
		
		return add;
	}	
	
	public boolean exists(long taskId, long parentId) {
		// Returns true only when the task exists and, for a nonzero parentId, the parent exists
		// too. The parent is checked first, so a missing parent skips the task lookup.
		boolean success = true;
		if (0 != parentId)
			success = this.taskDAO.exists(parentId);
		if (success) {
			success = this.taskDAO.exists(taskId);
		}
		return success;
	}
	
	/**
	 * Tasks list for specified parent
	 */
	public Task getTasksList(long parentId) {
		Task task;
		// Parent 0 uses a fresh empty Task as the container of the top-level list. An unknown
		// nonzero parent returns null instead of an empty list.
		if (0 == parentId) {
			task = new Task();
		} else {
			task = this.taskDAO.load(parentId);
		}
		if (null != task) {
			task = this.taskDAO.loadList(task);
		}
		return task;
	}
	
	public Task getTasksListExt(String extParentId) {
		Task task;
		// An empty or null extParentId stands for top level, just as parentId 0 does in
		// getTasksList.
		if (StringUtils.isEmpty(extParentId)) {
			task = new Task();
		} else {
			task = this.taskDAO.loadExt(extParentId);
		}
		if (null != task) {
			task = this.taskDAO.loadList(task);
		}
		return task;
	}	
	
	/**
	 * For Widget - Tasks list for specified parent; empty task if the parent does not exist
	 */
	public Task getTasksListForWidget(long parentId) {
		// Unlike getTasksList, an unknown parent yields an empty Task rather than null. Parent 0
		// goes straight to loadListForWidget.
		Task task;
		if (0 != parentId) {
			boolean success = this.taskDAO.exists(parentId);
			if (!success) {
				task = new Task();
				return task;
			}
		}
		task = this.taskDAO.loadListForWidget(parentId);
		return task;
	}
	
	/**
	 * Smart lists
	 */
	public Task getSmartList(int category) {
		// Only the four smart categories are handled, and any other value returns null. RECENT
		// passes the stored comma-separated id string, which is null when nothing was saved yet.
		Task task = null;
		switch (category) {
			case Globals.IMPORTANT:
				task = this.taskDAO.getImportantTasks();
				break;
			case Globals.TODAY:
				task = this.taskDAO.getTodayTasks();
				break;
			case Globals.THIS_WEEK:
				task = this.taskDAO.getThisWeekTasks();
				break;
			case Globals.RECENT:
				String recent = Globals.getString("recent_tasks", null, this.context);
				task = this.taskDAO.getRecentlyTasks(recent);
				break;
		}
		return task;
	}
	
	/**
	 * Tasks list for specified parent with special handling for smart lists
	 */
	public Task getTasksListForWidget(int category, long parentId, String recent) {
		// Same smart lists as getSmartList, except that RECENT uses the string passed in instead
		// of reading the preference. MY_CHECKLIST maps to the top-level list (parent 0), and any
		// other category shows the list under parentId.
		Task task;
		switch (category) {
			case Globals.IMPORTANT:
				task = this.taskDAO.getImportantTasks();
				break;
			case Globals.TODAY:
				task = this.taskDAO.getTodayTasks();
				break;
			case Globals.THIS_WEEK:
				task = this.taskDAO.getThisWeekTasks();
				break;
			case Globals.RECENT:
				task = this.taskDAO.getRecentlyTasks(recent);
				break;
			case Globals.MY_CHECKLIST:
				task = getTasksListForWidget(0);
				break;
			default:
				task = getTasksListForWidget(parentId);
		}

		return task;
	}
	
	/**
	 * Count of tasks in a smart list
	 */
	public int getTasksCount(int category) {
		// Only IMPORTANT, TODAY and THIS_WEEK are counted; RECENT and any other category give 0.
		int count = 0;
		switch (category) {
			case Globals.IMPORTANT:
				count = this.taskDAO.getImportantCount();
				break;
			case Globals.TODAY:
				count = this.taskDAO.getTodayCount();
				break;
			case Globals.THIS_WEEK:
				count = this.taskDAO.getThisWeekCount();
				break;
		}
		return count;
	}
	
	/**
	 * Task for specified id
	 */
	public Task getTask(long taskId) {
		Task task;
		// Existence is checked before loading, so an unknown id returns null.
		if (!this.taskDAO.exists(taskId)) {
			task = null;
		} else {
			task = this.taskDAO.load(taskId);
		}
		return task;
	}
	
	/**
	 * name
	 */
	public boolean updateName(long taskId, String name) {
		// Returns false for an unknown task or a name that is blank after trimming, for example "
		// ". The stored name is the untrimmed argument.
		boolean success = false;
		if (this.taskDAO.exists(taskId)) {
			if (name.trim().length() == 0) {
				success = false;
			} else {
				this.taskDAO.updateTaskName(taskId, name);
				// The Name command is queued without looking at the task's sync flag.
				Command command = new Name(taskId, name);
				this.syncManager.add(command);
				
				// refresh widget
				WidgetUpdater.updateWidget(context);
				
				success = true;
			}
		}
		return success;
	}	
	
	public boolean updateNameExt(String extTaskId, String name) throws MessageProcessorException {
		// Writes the name without the blank check of updateName. It queues no command and posts an
		// event for the task so its screen reloads.
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		this.taskDAO.updateTaskName(task.getId(), name);
		
		// refresh widget
		WidgetUpdater.updateWidget(context);
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return true;
	}

	
	/**
	 * notes
	 */
	public boolean updateNotes(Task task, String notes) {
		boolean success;
		// The in-memory task gets the new notes only after the database write succeeds, so a
		// failed write leaves the caller's object as it was.
		if (task == null) {
			success = false;
		} else {				
			success = this.taskDAO.updateTaskNotes(task.getId(), notes);
			if (!success) {
				success = false;
			} else {
				task.setNotes(notes);
				if (task.isSync()) {
					// sync
					Command command = new Notes(task.getId(), notes);
					this.syncManager.add(command);
				}
			}
		}
		return success;
	}	
	
	public boolean updateNotesExt(String extTaskId, String notes) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}

		// A failed write throws instead of returning false, so the message processing that called
		// this sees the failure.
		boolean success = this.taskDAO.updateTaskNotes(task.getId(), notes);
		if (!success) {
			throw new MessageProcessorException("Could not update notes:" + extTaskId);
		}
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return success;
	}	
	
	/**
	 * a_notes
	 */
	public boolean updateANotes(long taskId, String aNotes) {
		boolean success;
		// A taskId of -1 is treated as no task and returns false without touching the database.
		if (taskId == -1) {
			success = false;
		} else {
			Task task = this.taskDAO.load(taskId);
			if (task == null) {
				success = false;
			} else {
				success = this.taskDAO.updateTaskANotes(task.getId(), aNotes);
				if (!success) {
					success = false;
				} else {
					// The in-memory task is updated only after the write succeeds, and the ANotes
					// command is queued only for a synced task.
					task.setANotes(aNotes);
					if (task.isSync()) {
						// sync
						Command command = new ANotes(task.getId(), aNotes);
						this.syncManager.add(command);
					}
				}
			}
		}
		return success;
	}	
	
	public boolean updateANotesExt(String extTaskId, String aNotes) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}

		// Both the task and its top task get a change event, so screens showing either one reload.
		boolean success = this.taskDAO.updateTaskANotes(task.getId(), aNotes);
		if (!success) {
			throw new MessageProcessorException("Could not update notes:" + extTaskId);
		}
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));

		// refresh top task in activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getTopId()));

		return success;
	}	
	
	/**
	 * Answer and status, including Status when answer is empty
	 */
	public boolean updateAnswer(long taskId, String answer) {
		boolean success;
		// A taskId of -1 means no task. Any exception from updateAnswerAndStatus is caught and
		// reported as false, with no command queued and no event posted.
		if (taskId == -1) {
			success = false;
		} else {
			
			// The task is loaded through loadForPlayUpdateAnswer, the same loader used for parents
			// during the status walk in updateAnswerAndStatus.
			Task task = this.taskDAO.loadForPlayUpdateAnswer(taskId);
			if (null == task) {
				success = false;
			} else {
				success = false;
				try {
					success = this.updateAnswerAndStatus(task, answer, true);
					if (!success) return success;
				} catch(Exception e) {
					return success;
				}
				// One Answer command is queued for the answered task only. The status changes that
				// updateAnswerAndStatus made on its ancestors queue no commands of their own.
				if (task.isSync()) {
					// sync
					Command command = new Answer(task.getId(), answer);
					this.syncManager.add(command);
				}
				// update activity
				BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
				// The top task is refreshed as well, because completion or reopening may have
				// reached it.
				BusProvider.getInstance().post(new TaskChangedEvent(task.getTopId()));
			}
		}
		
		return success;
	}
	
	public boolean updateAnswerExt(String extTaskId, String answer) throws Exception {
		// Exceptions from updateAnswerAndStatus propagate to the caller here instead of turning
		// into false, and no command is queued.
		Task task = this.taskDAO.loadForPlayUpdateAnswerExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		boolean success = this.updateAnswerAndStatus(task, answer, true);

		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		// refresh top task
		BusProvider.getInstance().post(new TaskChangedEvent(task.getTopId()));
		
		return success;
	}
	
	
	/**
	 * Status 0 means open and 1 completed. updateAnswer is true for the task whose answer changed
	 * and false during the recursive walk up to its parents, where only the status is set. Every
	 * failed DAO call throws, and writes made before the failure, including those on descendants,
	 * stay in place.
	 */
	private boolean updateAnswerAndStatus(Task task, String answer, boolean updateAnswer) throws Exception {
		
		// update the answer and the status; status changes are propagated to the parents
		boolean cleared = StringUtils.isEmpty(answer);
		// An empty or null answer on a task whose status is not 0 reopens it, then recurses into
		// its parent. The reopening therefore continues upward while each parent reached is not
		// open: clearing a child of a completed parent reopens the parent too.
		if (cleared) {
			if (0 != task.getStatus()) {
				// cleared + not incomplete: mark incomplete
				if (updateAnswer) {
					boolean success = this.taskDAO.updateTaskAValueAndStatus(task.getId(), answer);
					if (!success) {
						throw new Exception("Could not updateAnswerAndStatus:cleared:updateAnswer" + task.getExtId() + ":" + answer);
					}
				} else {
					// During the upward walk only the status column is written. An update count of
					// 0 rows is treated as failure and throws.
					boolean success = (this.taskDAO.updateStatusNotRecursively(task.getId(), 0) > 0);
					if (!success) {
						throw new Exception("Could not updateAnswerAndStatus:cleared:!updateAnswer" + task.getExtId() + ":" + answer);
					}
				}
				// loop all parents 
				if (0 != task.getParentId()) {
					Task parent = this.taskDAO.loadForPlayUpdateAnswer(task.getParentId());
					if (null == parent) {
						// do nothing
					} else {
						this.updateAnswerAndStatus(parent, answer, false);
					}
				}
			} else {
				// cleared + already incomplete
				boolean success = this.taskDAO.updateTaskAValue(task.getId(), answer);
				// An empty answer on a task that is already open only stores the value, and its
				// status and parents are left alone.
				if (!success) {
					throw new Exception("Could not updateAnswerAndStatus:!cleared:updateAnswer" + task.getExtId() + ":" + answer);
				}
			}
		} else {
			//check + / - recursively
			if (1 == task.getStatus()) {
				//not cleared + completed
				boolean success = this.taskDAO.updateTaskAValue(task.getId(), answer);
				// A non-empty answer on an already completed task only rewrites the value, without
				// changing status or walking up.
				if (!success) {
					throw new Exception("Could not updateAnswerAndStatus:!cleared:updateAnswer" + task.getExtId() + ":" + answer);
				}
			} else {
				// mark as completed when all children are completed (or there are none)
				// and the answer is updated, the type is "check" or the task already has an answer
				boolean update = false;
				{						
					// The task qualifies for completion when it has no children or every child is
					// completed. For example, 3 children with 3 completed qualify, and 3 with 2
					// completed do not.
					int children = this.taskDAO.countChildren(task.getId());
					update = (children == 0);
					if (!update) {
						int completedChildren = this.taskDAO.countCompletedChildren(task.getId());
						update = (children == completedChildren);
					}					
				}
				if (update) {
					// Even when it qualifies, the task is completed only if it is the task being
					// answered, its question type is "check", or it already has an answer value. A
					// completed task then recurses into its parent, so a parent whose last open
					// child just completed can complete too.
					if (updateAnswer || ("check".equals(task.getQType())) || !StringUtils.isEmpty(task.getAValue())) {
						// not cleared + complete
						if (updateAnswer) {
							boolean success = this.taskDAO.updateTaskAValueAndStatus(task.getId(), answer);
							if (!success) {
								throw new Exception("Could not updateAnswerAndStatus:!cleared:updateAnswer" + task.getExtId() + ":" + answer);
							}
						} else {
							boolean success = (this.taskDAO.updateStatusNotRecursively(task.getId(), 1) > 0);
							if (!success) {
								throw new Exception("Could not updateAnswerAndStatus:!cleared:!updateAnswer" + task.getExtId() + ":" + answer);
							}
						}
						// loop all parents 
						if (0 != task.getParentId()) {
							Task parent = this.taskDAO.loadForPlayUpdateAnswer(task.getParentId());
							if (null == parent) {
								// do nothing
							} else {
								this.updateAnswerAndStatus(parent, answer, false);
							}
						}
					} else {
						// no update to anything
					}
				} else {
					// not cleared + no updates
					boolean success = this.taskDAO.updateTaskAValue(task.getId(), answer);
					// Some children are still open, so the answer is stored and the task stays
					// open.
					if (!success) {
						throw new Exception("Could not updateAnswerAndStatus:!cleared:updateAnswer" + task.getExtId() + ":" + answer);
					}
				}
			}
			
		}
		
		// Returns true whenever nothing threw, including the branch that writes nothing.
		return true;
	}	
	
	
	/**
	 * status
	 */
	public StatusUpdateResult updateStatus(long taskId, int toStatus) {
		// toStatus -1 removes the task and 1 completes it. result.success is set only when the DAO
		// reports at least one updated row; otherwise the result keeps the defaults of a new
		// StatusUpdateResult.
		StatusUpdateResult result = new StatusUpdateResult();
		Task task = this.taskDAO.load(taskId);
		if (task == null) {
			//do nothing
		} else {
			int count = this.taskDAO.updateStatus(task.getId(), toStatus);
			if (count == 0) {
				//do nothing
			} else {
				result.success = true;
				if (task.isSync()) {
					// sync
					Command command = new Status(task.getId(), toStatus);
					this.syncManager.add(command);
				}
				// delete removed tasks - pull down all peers (e.g., if removing 4, then peers are 5 -> 4, 6 -> 5, 7 -> 6
				if (toStatus == -1) {
					// Removing a child closes the gap among its siblings and lowers the parent's
					// subtask count by one. For example, removing position 4 pulls 5, 6 and 7 down
					// to 4, 5 and 6, while a top-level removal leaves positions untouched.
					if (0 != task.getParentId()) {
						this.taskDAO.decreasePosition(task.getParentId(), task.getPosition(), 1);
						this.taskDAO.updateSubtasksCount(task.getParentId(), "-1");
					}
				}
				// move tasks marked completed to the end of the list
				if (toStatus == 1) {
					// With move_completed on (it defaults to true), the completed task is moved to
					// the last sibling position and the result records from, moved and to.
					// moveTaskToEnd returns -1 when the task is already last, so result.to is then
					// -1 while moved is still true.
					boolean moveCompleted = Globals.getBoolean("move_completed", true, this.context);
					if (!moveCompleted) {
						//do nothing
					} else {
						result.from = task.getPosition();
						int to = this.moveTaskToEnd(task);
						result.moved = true;
						result.to = to;
					}
				}
				// refresh widget
				WidgetUpdater.updateWidget(context);
			}
		}		
		return result;
	}	
	
	
	public boolean updateStatusExt(String extId, int toStatus) throws MessageProcessorException {
		// A missing task is an error unless the requested status is -1, in which case an absent
		// task already counts as removed and true is returned.
		Task task = this.taskDAO.loadExt(extId);
		if (null == task) {
			if (-1 != toStatus) {
				throw new MessageProcessorException("Could not find task with extId:" + extId);
			}
		} else {
			// Nothing is written or posted when the stored status already equals toStatus.
			if (task.getStatus() == toStatus) {
				// do nothing
			} else {
				// The sync flag is cleared on this loaded copy only, so undoRemoveTask queues no
				// Status command.
				task.setSync(false);
				// Going from -1 to 0 is handled as undoing a removal, which restores the row and
				// shifts its siblings. That path posts no bus events, although undoRemoveTask
				// refreshes the widget when the row is restored.
				if (task.getStatus() == -1 && toStatus == 0) {
					this.undoRemoveTask(task);
				} else {
					if (toStatus == -1) {
						// Unlike updateStatus, a removal here deletes the row through deleteTask
						// instead of setting its status to -1.
						this.taskDAO.deleteTask(task.getId(), null);
					} else {
						this.taskDAO.updateStatus(task.getId(), toStatus);
					}
					// delete removed tasks - pull down all peers (e.g., if removing 4, then peers are 5 -> 4, 6 -> 5, 7 -> 6
					if (toStatus == -1) {
						if (0 != task.getParentId()) {
							this.taskDAO.decreasePosition(task.getParentId(), task.getPosition(), 1);
							this.taskDAO.updateSubtasksCount(task.getParentId(), "-1");
						}
					}
					// refresh widget
					WidgetUpdater.updateWidget(context);
					// refresh parent task
					BusProvider.getInstance().post(new TaskChangedEvent(task.getParentId()));
					// refresh this task
					BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
				}
			}
		}
		return true;
	}

		
	public StatusUpdateResult updateStatusToOpenRecursively(Task task, int toStatus) {
		// The in-memory status is set before the write, so the object shows toStatus even when no
		// row changes. A Status command is queued and the widget refreshed only when at least one
		// row was updated.
		StatusUpdateResult result = new StatusUpdateResult();
		if(task == null) {
			//do nothing
		} else {	
			task.setStatus(toStatus);
			int count = this.taskDAO.updateStatusIgnoreDeleted(task.getId(), toStatus, true);
			if (count == 0) {
				//do nothing
			} else {
				result.success = true;
				if (task.isSync()) {
					// sync
					Command command = new Status(task.getId(), toStatus);
					this.syncManager.add(command);
				}
				// refresh widget
				WidgetUpdater.updateWidget(context);
			}
		}
		return result;		
	}
	
	
	public boolean updateImportance(Task task, int toImportance) {
		// Returns false for a null task or a failed write. On success the Importance command reads
		// the value back from the task after setImportance, so it carries toImportance.
		boolean success = false;
		if(task == null) {
			//do nothing
		} else {
			success = this.taskDAO.updateImportance(task.getId(), toImportance);
			if (!success) {
				//do nothing
			} else {
				task.setImportance(toImportance);
				if (task.isSync()) {
					// sync
					Command command = new Importance(task.getId(), task.getImportance());
					this.syncManager.add(command);
				}
				// refresh widget
				WidgetUpdater.updateWidget(context);
				success = true;
			}
		}
		return success;
	}	
	
	
	public boolean updateImportanceExt(String extTaskId, int toImportance) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		// A failed write returns false instead of throwing, and skips the widget refresh and the
		// event.
		boolean success = this.taskDAO.updateImportance(task.getId(), toImportance);
		if (!success) {
			//do nothing
		}
		else {
			// refresh widget
			WidgetUpdater.updateWidget(context);
			// refresh activity
			BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
			success = true;
		}
		
		return success;
	}	
	

	
	/**
	 * Copies the destination's top id, assignee, avatar, owner and share lists onto the task, then
	 * onto every descendant, depth first. A null destination (a move to top level) resets them to
	 * 0 or null. Each node's children come from its own loadList call.
	 */
	private void updateChildrenRecursively(Task task, Task destination) {
		this.taskDAO.updateNewParent(
				task.getId(), 
				(destination==null)?0:destination.getTopId(), 
				(destination==null)?0:destination.getAssignedTo(),
				(destination==null)?null:destination.getAssignedToAvatar(),
				(destination==null)?0:destination.getOwnerId(),
				(destination==null)?null:destination.getCommaSeparatedShareAccountIds(),
				(destination==null)?null:destination.getCommaSeparatedShareContactIds()
			);
		Task list = this.taskDAO.loadList(task);
		for (Task t : list.getSubTasks()) {
			this.updateChildrenRecursively(t, destination);
		}
	}
	
	/**
	 * The last position is the sibling count minus one, counting the task itself: 5 siblings give
	 * position 4. Returns -1 when the task is null or already last; otherwise it returns the
	 * result of moveTaskPosition.
	 */
	private int moveTaskToEnd(Task task) {
		int position = -1;
		if (null == task) {
			//do nothing
		} else {
			int to = this.taskDAO.countChildren(task.getParentId()) - 1;
			if (task.getPosition() == to) {
				//do nothing
			} else {
				position = this.moveTaskPosition(task, to);
			}
		}
		return position;
	}
	
	/**
	 * Stops at the first task that fails and returns false, and the tasks moved before it stay
	 * moved.
	 */
	public boolean moveTasks(List<Task> tasks, Task toParent) {
		for (Task task : tasks) {
			boolean success = this.moveTask(task, toParent);
			if (!success) {
				return false;
			}
		}
		return true;
	}
	
	public boolean moveTask(Task origin, Task destination) {
		// Moving a task into its current parent is reported as success with no writes, and a null
		// origin returns false.
		if (null != origin && null != destination && origin.getParentId() == destination.getId()) {
			return true;
		}
		if (null == origin) {
			return  false;
		}
		long toParentId = (destination == null) ? 0 : destination.getId();
		long toParentTopId = (destination == null) ? 0 : destination.getTopId();
		// The old parent loses one subtask and the siblings after the task close the gap. Every
		// child of the new parent then shifts up to free position 0, and the task is reparented at
		// 0. moveDown lowers and moveUp raises sibling positions, as the in-memory adjustment in
		// moveTaskPosition mirrors.
		this.taskDAO.updateSubtasksCount(origin.getParentId(), "-1");
		this.taskDAO.moveDown(origin.getParentId(), origin.getPosition());
		this.taskDAO.moveUp(toParentId, 0);
		this.taskDAO.updateSubtasksCount(toParentId, "+1");
		this.taskDAO.updateParent(origin.getId(), toParentId);
		this.taskDAO.updatePosition(origin.getId(), 0);
		
		this.updateChildrenRecursively(origin, destination);
		
		if (origin.isSync()) {
			// A Move command is queued only when the task syncs and the destination is top level
			// or also syncs. A move into an unsynced list queues nothing.
			if (null == destination || destination.isSync()) {
				Command command = new Move(origin.getId(), toParentId, 0);
				this.syncManager.add(command);
			}
		}
		
		return true;
	}
	
	public boolean movingPosition(long taskId, int position) {
		// Moving later, for example from 2 to 5, lowers the siblings between them by one, and
		// moving earlier from 5 to 2 raises them by one, as mirrored in moveTaskPosition. The task
		// then takes the new position, and an unchanged position returns true with no writes.
		Task task = this.taskDAO.load(taskId);
		if(task == null) {
			return false;
		}
		if( task.getPosition() == position) return true;
		if (position > task.getPosition()) {
			this.taskDAO.moveDown(task.getParentId(), task.getPosition(), position);
		} else {
			this.taskDAO.moveUp(task.getParentId(), position, task.getPosition());
		}
		this.taskDAO.updatePosition(task.getId(), position);
	
		if (task.isSync()) {
			Command command = new Move(taskId, task.getParentId(), position);
			this.syncManager.add(command);
		}
		
		return true;
	}
	
	/**
	 *  returns -1 if fails
	 */
	public int moveTaskPosition(Task origin, int toPosition) {
		// Reloads the parent's sibling list and validates both positions against its size. It
		// shifts the sibling rows in the database, mirrors that shift on the loaded objects, then
		// moves the origin within the list and returns its new index, or -1 on a failed load or
		// bad positions.
		int newPosition = -1;
		int fromPosition = origin.getPosition();
		Task destination = this.taskDAO.loadList(origin.getParentId());
		if (null == destination) {
			//do nothing
		} else {
			//validate values
			List<Task> tasks = destination.getSubTasks();
			// fromPosition must index an existing sibling, and toPosition may equal the list size.
			// With 4 siblings, from is 0 to 3 and to is 0 to 4.
			if (fromPosition < 0 || toPosition < 0 || fromPosition >= tasks.size() || toPosition > tasks.size()) {
				//do nothing
			} else {
				//move all other tasks up/down as needed
				if (toPosition > fromPosition) {
					//this is when: from = 3, to = 6
					this.taskDAO.moveDown(origin.getParentId(), fromPosition, toPosition);
					//this readjusts the source tasks array
					for (Task task : tasks) {
						int p = task.getPosition();
						if (p > fromPosition && p <= toPosition) {
							task.setPosition(p-1);
						}
					}
				} else {
					//this is when: from = 6, to = 3
					this.taskDAO.moveUp(origin.getParentId(), toPosition, fromPosition);
					//this readjusts the source tasks array
					for(Task task : tasks) {
						int p = task.getPosition();
						if (p < fromPosition && p >= toPosition) {
							task.setPosition(p+1);
						}
					}					
				}
				//move the origin
				this.taskDAO.updatePosition(origin.getId(), toPosition);
				origin.setPosition(toPosition);
				// Removal uses fromPosition as the list index. The shortened list holds one fewer
				// entry, so a target past its end is clamped: with 4 siblings and toPosition 4,
				// three remain and the task goes to index 3.
				tasks.remove(fromPosition);				
				int add = toPosition > tasks.size() ? tasks.size() : toPosition;
				tasks.add(add, origin);
				
				if (origin.isSync()) {
					// The Move command and the returned value both use the clamped index add.
					Command command = new Move(origin.getId(), origin.getParentId(), add);
					this.syncManager.add(command);
				}
				//return position
				newPosition = add;
			}
		}
		return newPosition;
	}
	
	
	public boolean moveTaskExt(String extTaskId, String extToParentId, Integer toPosition) throws MessageProcessorException {
		// Throws when the task or the named target parent is missing. An empty extToParentId means
		// top level (parent id 0).
		Task origin = this.taskDAO.loadExt(extTaskId);
		if (null == origin) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		Task toParent = null;
		if (!StringUtils.isEmpty(extToParentId)) {
			toParent = this.taskDAO.loadExt(extToParentId);
			if (null == toParent) {
				throw new MessageProcessorException("Could not find task with extToParentId:" + extToParentId);
			}
		}
		
		long toParentId = (toParent == null) ? 0 : toParent.getId();
		// fromPosition is captured before any write because the gap at the old parent is closed
		// last, using this value.
		int fromPosition = origin.getPosition();

		if (origin.getParentId() == toParentId) {
			//move only within the same parent
			boolean doMove = (toPosition != fromPosition);
			if (!doMove) {
				//do nothing
			} else {
				// Within the same parent, the siblings between the two positions shift one step
				// toward the vacated spot before the task takes toPosition. An equal position
				// writes nothing and posts no event.
				if (toPosition > fromPosition) {
					//this is when: from = 3, to = 6
					this.taskDAO.moveDown(origin.getParentId(), fromPosition, toPosition);
				} else {
					//this is when: from = 6, to = 3
					this.taskDAO.moveUp(origin.getParentId(), toPosition, fromPosition);
				}
				this.taskDAO.updatePosition(origin.getId(), toPosition);
				// refresh activity
				BusProvider.getInstance().post(new TaskChangedEvent(origin.getId()));
			}
		} else {
			//move to a different parent
			
			//shift the tasks under the new parent starting at the target position
			this.taskDAO.moveUp(toParentId, toPosition);
			
			//now update the original
			this.taskDAO.updateParent(origin.getId(), toParentId);
			this.taskDAO.updatePosition(origin.getId(), toPosition);
			// The new parent gains one subtask, and the moved subtree takes on the new parent's
			// top id, owner, assignee and sharing. No command is queued anywhere in this method.
			this.taskDAO.updateSubtasksCount(toParentId, "+1");
			this.updateChildrenRecursively(origin, toParent);
			
			//update subtasksCount & positions if needed for the original parent
			this.taskDAO.moveDown(origin.getParentId(), fromPosition);
			// origin still holds its former parent id, so these calls close the gap and lower the
			// count at the old parent.
			this.taskDAO.updateSubtasksCount(origin.getParentId(), "-1");
			
			// refresh activity
			BusProvider.getInstance().post(new TaskChangedEvent(origin.getParentId()));
			BusProvider.getInstance().post(new TaskChangedEvent(toParentId));
		}
		
		return true;
	}

	
	
	
	/**
	 * Writes the due date and time, then queues a Due command for a synced task. Its reminder
	 * fields are always "mins" and "0", because both assignments set the same values. The DAO's
	 * result is not checked, so success here only means the task exists.
	 */
	public	boolean updateDueDate(Task task, String dueDate, String dueDateTime) {
		boolean success;
		if (null == task || !this.taskDAO.exists(task.getId())) {
			success = false;
		} else {
			this.taskDAO.updateDueDate(task.getId(), dueDate, dueDateTime);
			String reminderType = "mins";
			String reminderWhen = "0";
			if (dueDate != null && dueDateTime != null) {
				reminderType = "mins";
				reminderWhen = "0";
			}
			if (task.isSync()) {
				// sync
				Command command = new Due(task.getId(), dueDate, dueDateTime, reminderType, reminderWhen);
				this.syncManager.add(command);
			}
			success = true;
		}
		return success;
	}
	
	public boolean updateDueExt(String extTaskId, String dueDate, String dueDateTime, String reminderType, String repeatWhen) throws MessageProcessorException {
		// The values are set on the loaded task first because createDueDateAlarm reads them from
		// it.
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		// update alarms
		task.setDueDate(dueDate);
		task.setDueDateTime(dueDateTime);
		boolean success = this.taskDAO.updateDueDate(task.getId(), dueDate, dueDateTime);
		if (!success) {
			throw new MessageProcessorException("Could not update due date in db");
		}
		// An empty due date cancels the alarm whose id is the task id cast to int, and any other
		// value schedules a fresh due-date alarm.
		if (StringUtils.isEmpty(dueDate)) {
			RemindersController.cancelAlarm(context, (int)task.getId());
		} else {
			RemindersController.createDueDateAlarm(context, task);
		}
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return true;
	}
	
	
	/**
	 * Returns false for a null or missing task or a failed write, and true after the write
	 * succeeds.
	 */
	public boolean updateReminderRepeat(Task task, String reminderType, String reminderWhen) {
		boolean success = false;
		if (task == null || !this.taskDAO.exists(task.getId())) {
			//do nothing
		} else {
			success = this.taskDAO.updateReminderRepeat(task.getId(), reminderType, reminderWhen);
			if (!success) {
				//do nothing
			} else {
				// For weekly, monthly or annually with an empty reminderWhen, the queued command
				// carries a null type. The database has already stored the type as given.
				if (StringUtils.isEmpty(reminderWhen) &&
						("weekly".equals(reminderType) ||
								"monthly".equals(reminderType) ||
									"annually".equals(reminderType))				
				) {
					reminderType = null;
				}
				if (task.isSync()) {
					//sync
					Command command = new RepeatReminder(task.getId(), reminderType, reminderWhen);
					this.syncManager.add(command);
				}
				success = true;
			}
		}
		return success;
	}	
	
	/**
	 * Repeat alarms use Integer.MAX_VALUE minus the task id as their id, while due alarms use the
	 * task id itself. Task 42, for example, has due alarm 42 and repeat alarm 2147483605.
	 */
	public boolean updateRepeatExt(String extTaskId, String reminderType, String reminderWhen) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		task.setReminderType(reminderType);
		task.setReminderWhen(reminderWhen);
		boolean success = this.taskDAO.updateReminderRepeat(task.getId(), reminderType, reminderWhen);
		if (!success) {
			throw new MessageProcessorException("Could not update in db");
		}
		if (StringUtils.isEmpty(reminderType)) {
			RemindersController.cancelAlarm(context, Integer.MAX_VALUE-(int)task.getId());
		} else {
			RemindersController.createRepeatAlarm(context, task);
		}
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return true;
	}
	
	
	/**
	 * Joins the due text and the repeat text with " & " when both exist. Either one alone is
	 * returned bare, and when both are null the result is an empty string.
	 */
	public String getRemindersText(Task task) {
		String dd = this.getDueDateText(task);
		String r = this.getRepeatText(task);
		
		String text = (dd == null) ? "" : dd;
		
		if (r != null) {
			text = ("".equals(text) ? "" : text + " & ") + r;
		}
		
		return text;
	}
	
	/**
	 * Reparses the stored due date with the task format and reformats it for display, appending
	 * the due time when one is set. A missing date gives null, and an unparsable one also returns
	 * null.
	 */
	public String getDueDateText(Task task) {
        String text = null;
        if (!StringUtils.isEmpty(task.getDueDate())) {
        	   text = task.getDueDate();
               Date d;
               try {
                  d = RemindersController.taskDateFormatter.parse(text);
                  text = RemindersController.displayDateFormatter.format(d);
               } catch (Exception e) {
                  return null;
               }
               if (!StringUtils.isEmpty(task.getDueDateTime())) {
                  text = text + " " + task.getDueDateTime();
               }
            }

        return text;
	}
	
	/**
	 * Builds "label @ value" text from the repeat settings. An unknown or null type returns null,
	 * and an annual value that fails to parse also returns null.
	 */
	public String getRepeatText(Task task) {
		String text = null;
		String reminderType = task.getReminderType();
		String reminderWhen = task.getReminderWhen();
		if (StringUtils.equals("daily", reminderType)) {
				text = this.context.getResources().getString(R.string.page_reminder_daily) + " @ " + reminderWhen;
		} else if (StringUtils.equals("weekly", reminderType)) {
				List<String> days = new ArrayList<String>();
				List<String> items;
				try {
					// Weekly values are 1-based day numbers separated by commas with optional
					// spaces. "2, 4" maps to entries 1 and 3 of weekDayStringIds. A parse error,
					// or a null value, stops the loop but keeps the days gathered so far.
					items = Arrays.asList(reminderWhen.split("\\s*,\\s*"));

			for (String c : items) {
				int day = Integer.parseInt(c) - 1;
				days.add(this.context.getResources().getString(RemindersController.weekDayStringIds[day]));
			}
				} catch (Exception e) {
			}
			String sDays = StringUtils.join(days, ",");
			text = this.context.getResources().getString(R.string.page_reminder_weekly) + " @ " + sDays;
			
		} else if (StringUtils.equals("monthly", reminderType)) {
			text = this.context.getResources().getString(R.string.page_reminder_monthly) + " @ " + reminderWhen;
		} else if (StringUtils.equals("annually", reminderType)) {
			 String date = reminderWhen;
			 
			 try {
				 date = RemindersController.parseRepeatAnnually(date);
	            } catch (Exception e) {
	                return text;
	            }
			if (!StringUtils.isEmpty(date)) {
				text = this.context.getResources().getString(R.string.page_reminder_annually) + " @ " + date;
			}
			
		}

		return text;
	}
	
	
	public long removeTask(Task task) {
		long id;

		// remove tutorial at top level
		if (task.getParentId() == 0) {
			// Deleting the top-level checklist whose name equals the tutorial template resource
			// records mobile_tutorial_deleted in the user settings.
			if (null == task) {
				return -1;
			}
		
			// remove tutorial flag from user
			String tutorial = StringUtils.getResource("templates.tutorial.checklist.name", this.context);
			if (null != tutorial && tutorial.equals(task.getName())) {
				UserController userController = new UserController(this.context);
				userController.setSettings("mobile_tutorial_deleted", "true", false);
			}
		}		
		// delete
		id = this.taskDAO.deleteTask(task.getId(), null);
		
		// if successful, update widget, instead of using callback
		if (id == -1) {
			// do nothing
			id = -1;
		} else {
			// deleteTask returns -1 on failure. Otherwise the siblings close the gap, the id
			// leaves the recent list, a synced task queues Status -1, and the DAO's return value
			// is passed back.
			if (task.getParentId() != 0) {
				this.taskDAO.decreasePosition(task.getParentId(), task.getPosition(), 1);
				this.taskDAO.updateSubtasksCount(task.getParentId(), "-1");
			}
			removeFromRecentTasks(task.getId());
			// upsert based on status
			if (task.isSync()) {
				Command command = new Status(task.getId(), -1);
				this.syncManager.add(command);
			}
			// refresh widget
			WidgetUpdater.updateWidget(context);
		}

		return id;
	}
	
	public boolean undoRemoveTask(Task task) {
		// undoDelete matches both the id and the task's timestamp, and 0 restored rows means
		// failure with nothing else changed.
		boolean restored = (this.taskDAO.undoDelete(task.getId(), task.getTimestamp()) > 0);
		boolean success = true;
		if (!restored) {
			success = false;
		} else {
			// The siblings after the restored position, excluding the task itself, move up to make
			// room. For a child, the parent's count rises by one before the subtree's counts and
			// positions are adjusted.
			this.taskDAO.increasePositionSiblingsAfterAndExclude(task.getParentId(), task.getPosition(), task.getId());
			if (task.getParentId() > 0) {
				this.taskDAO.updateSubtasksCount(task.getParentId(), "+1");
				this.taskDAO.updateSubtasksCountAndPosRecursively(task);
			}
			// upsert based on status
			if (task.isSync()) {
				Command command = new Status(task.getId(), 0);
				this.syncManager.add(command);
			}
			// refresh widget
			WidgetUpdater.updateWidget(context);
		}		
		return success;
	}
	
	
	/**
	 * Sharing
	 */
	public boolean shareTask(Task task, Contact contact) {
		// Sharing always applies to the root of the task's tree. The contact joins the root's
		// lists, and those lists are written to the root and to every non-deleted descendant. A
		// contact already on the root returns true with no writes or command.
		boolean success;
		if (task == null) {
			success = false;
		} else {
			Task root = this.getRootTask(task);
			if (root == null) {
				success = false;
			} else {
				if (root.hasContact(contact.getId())) {
					success = true;
				} else {
					root.share(contact);
					success = this.updateShareRecursively(root, root.getCommaSeparatedShareAccountIds(), root.getCommaSeparatedShareContactIds());
					// refresh widget
					WidgetUpdater.updateWidget(context);						
					if (!success) {
						success = false;
					} else {
						// The Share command is gated by the sync flag of the task passed in, not
						// the root's, and it narrows the root id to int.
						if (task.isSync()) {
							// sync
							Command command = new Share((int)root.getId(), contact.getId());
							this.syncManager.add(command);
						}
					}
				}
			}
		}
		return success;
	}
	

	/**
	 * Applies the same root-level sharing as shareTask but queues no command. Each failure throws,
	 * and the widget refresh and event happen only when the contact was newly added.
	 */
	public boolean shareTaskExt(String extTaskId, String extContactId) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		
		Contact contact = this.contactDAO.loadByExt(extContactId);
		if (null == contact) {
			throw new MessageProcessorException("Could not find contact with extId:" + extContactId);
		}
		
		boolean success;
		Task root = this.getRootTask(task);
		if (root == null) {
			throw new MessageProcessorException("Could not find root");
		} else {
			if (root.hasContact(contact.getId())) {
				success = true;
			} else {
				boolean shared = root.share(contact);
				if (!shared) {
					throw new MessageProcessorException("Could not find share root");
				}
				success = this.updateShareRecursively(root, root.getCommaSeparatedShareAccountIds(), root.getCommaSeparatedShareContactIds());
				if (!success) {
					throw new MessageProcessorException("Could not share in db");
				}
				// refresh widget
				WidgetUpdater.updateWidget(context);
				// refresh activity
				BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
			}
		}
						
		return success;
	}	
	
	/**
	 * After the contact leaves the root's lists and the lists are written down the tree, what
	 * happens next depends on the root's owner id. When it is 0, tasks in the subtree assigned to
	 * that contact are unassigned, provided the contact has an external account id. Any other
	 * owner id deletes the root and drops it from the recent list.
	 */
	public boolean unShareTask(Task task, Contact contact) {
		boolean success;
		if (task == null) {
			success = false;
		} else {
			Task root = this.getRootTask(task);
			if (!root.hasContact(contact.getId())) {
				success = true;
			} else {
				boolean unshared = root.unShare(contact);
				if (!unshared) {
					success = false;
				} else {
					success = this.updateShareRecursively(root, root.getCommaSeparatedShareAccountIds(), root.getCommaSeparatedShareContactIds());
					if (0 == root.getOwnerId()) {
						if (StringUtils.isEmpty(contact.getExtAccountId())) {
							// do nothing
						} else {
							this.updateAssignedRecursively(root, contact.getId());
						}
					} else {
						// A failed delete returns false before the widget refresh and the UnShare
						// command.
						long id = this.taskDAO.deleteTask(root.getId(), null);
						if (id == -1) {
							return false;
						}
						this.removeFromRecentTasks(root.getId());
					}
					// refresh widget
					WidgetUpdater.updateWidget(context);						
					if (!success) {
						success = false;
					} else {
						if (task.isSync()) {
							// sync
							Command command = new UnShare((int)root.getId(), contact.getId());
							this.syncManager.add(command);
						}
					}
				}
			}
		}
		return success;
	}	
	
	/**
	 * Follows the same steps as unShareTask, except that a root with a nonzero owner id is set to
	 * status -1 instead of deleted. Every failure throws, and no command is queued.
	 */
	public boolean unShareTaskExt(String extTaskId, String extContactId) throws MessageProcessorException {
		// get task and contact
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}
		Contact contact = this.contactDAO.loadByExt(extContactId);
		if (null == contact) {
			throw new MessageProcessorException("Could not find contact with extContactId:" + extContactId);
		}
		
		// get root
		Task root = this.getRootTask(task);
		if (root == null) {
			throw new MessageProcessorException("Could not find root");
		}
		
		boolean success;
		if (!root.hasContact(contact.getId())) {
			success = true;
		} else {
			boolean unshared = root.unShare(contact);
			if (!unshared) {
				throw new MessageProcessorException("Could not unshare root:" + root.toString());
			}
			success = this.updateShareRecursively(root, root.getCommaSeparatedShareAccountIds(), root.getCommaSeparatedShareContactIds());
			if (!success) {
				throw new MessageProcessorException("Could not unshare in db");
			}
			if (root.getOwnerId() == 0) {
				if (StringUtils.isEmpty(contact.getExtAccountId())) {
					// do nothing
				} else {
					this.updateAssignedRecursively(root, contact.getId());
				}
			} else {
				success = this.taskDAO.updateStatus(root.getId(), -1) > 0;
				if (!success) {
					throw new MessageProcessorException("Could not update status");
				}
				this.removeFromRecentTasks(root.getId());
			}
			// refresh widget
			WidgetUpdater.updateWidget(context);
			// refresh activity
			BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		}
		
		return success;
	}
	
	/**
	 * Clears the assignee to 0 with a null avatar on each task in the subtree assigned to the
	 * removed contact, and leaves the other tasks as they are.
	 */
	private void updateAssignedRecursively(Task task, long removeContactId) {
		if (task.getAssignedTo() == removeContactId) {
			this.taskDAO.updateAssignedTo(task.getId(), 0, null);
		}
		Task list = this.taskDAO.loadList(task);
		for (Task l : list.getSubTasks()) {
			this.updateAssignedRecursively(l, removeContactId);
		}
	}	

	/**
	 * Writes the same share strings to the task and each non-deleted descendant, skipping ids that
	 * fail to load. success is reassigned for every child visited, so the value returned comes
	 * from the last write in the walk.
	 */
	private boolean updateShareRecursively(Task task, String shareAccountIds, String shareContactIds) {
		task.setShareAccountIds(shareAccountIds);
		task.setShareContactIds(shareContactIds);
		boolean success = this.taskDAO.updateShare(task.getId(), shareAccountIds, shareContactIds);
		if (success) {
			List<Long> subsIds = this.taskDAO.getSubsListIgnoreDeleted(task.getId());		
			for (long id : subsIds) {
				Task t = this.taskDAO.load(id);
				if (null == t) continue;
				success = this.updateShareRecursively(t, shareAccountIds, shareContactIds);
			}
		}
		return success;		
	}

	
	/**
	 * Assign
	 */
	public boolean assignTask(Task task, long assignedContactId, String assignedToAvatar) {
		// An unchanged assignee returns true with no write or command. Otherwise the write's
		// result is returned, while the Assign command and the widget refresh happen whatever that
		// result is.
		boolean success;
		if (task == null || !this.taskDAO.exists(task.getId())) {
			success = false;
		} else {
			boolean noChange = (task.getAssignedTo() == assignedContactId);
			if (noChange) {
				success = true;
			} else {
				success = this.taskDAO.updateAssignedTo(task.getId(), assignedContactId, assignedToAvatar);
				if (task.isSync()) {
					// sync
					Command command = new Assign(task.getId(), assignedContactId);
					this.syncManager.add(command);
				}
				// refresh widget
				WidgetUpdater.updateWidget(context);						
			}
		}
		return success;
	}	
	
	// assignment to the own account is stored as 0
	public	boolean assignTaskExt(String extTaskId, String extAssignedToAccountId) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}

		Contact contact = this.contactDAO.loadByAccountId(extAssignedToAccountId);
		String myAccountId = User.getAccountId(this.context);
		// Stores 0 when no contact has this account id or the id is the device user's own account,
		// even if a contact exists for it. The avatar still comes from the contact whenever one is
		// found.
		long assignedToContactId = (null == contact) ? 0 : ((StringUtils.equals(extAssignedToAccountId, myAccountId)) ? 0 : contact.getId());
		String avatar = (contact == null) ? null : contact.getAvatar();
		boolean success = this.taskDAO.updateAssignedTo(task.getId(), assignedToContactId, avatar);

		// refresh widget
		WidgetUpdater.updateWidget(context);						
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return success;
	}	
	
	public boolean assignTaskMulti(List<Task> tasks, Contact contact) {
		// Tasks already assigned to the contact are skipped. The first failed write returns false,
		// leaving earlier tasks reassigned and the widget not refreshed.
		for (Task task : tasks) { 
			if (task.getAssignedTo() == contact.getId()) {
				continue;
			}
			boolean success = this.taskDAO.updateAssignedTo(task.getId(), contact.getId(), contact.getAvatar());
			if (!success) {
				return false;
			}
			task.setAssignedTo(contact.getId());
			task.setAssignedToAvatar(contact.getAvatar());
			if (task.isSync()) {
				// sync
				Command command = new Assign(task.getId(), contact.getId());
				this.syncManager.add(command);
			}
		}
		// refresh widget
		WidgetUpdater.updateWidget(context);						
		return true;
	}
	
	/**
	 * Media
	 */
	public	boolean updateMediaExt(String extTaskId, List<String> medias) throws MessageProcessorException {
		Task task = this.taskDAO.loadExt(extTaskId);
		if (null == task) {
			throw new MessageProcessorException("Could not find task with extId:" + extTaskId);
		}

		// The media id list is set on the task and stored through the task's comma-separated form
		// of it.
		task.setMediaIds(medias);
		boolean success = this.taskDAO.updateMedias(task.getId(), task.getCommaSeparatedMediaIds());
		if (!success) {
			throw new MessageProcessorException("Could not update media in db");
		}
		
		// refresh activity
		BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
		
		return success;
	}	
	
	
	public	boolean isChecklistExists(String name) {
		// getChecklistId returns -1 when no checklist has this name, so any id of 0 or more counts
		// as found.
		return (this.taskDAO.getChecklistId(name) > -1);
	}
	
	
	
	// creates the checklist if it is not found; returns -1 if it could not be created
	public	long getOrCreateChecklistId(String checklistName) {
		// A missing checklist is created at top level, position 0, with sync on. The Task-based
		// add may capitalize the name and queues an Add command.
		long checklistId = this.taskDAO.getChecklistId(checklistName);
		
		if (checklistId == -1) {
			Task top = this.add(null, checklistName, 0, true);
			if (top == null) {
				checklistId = -1;
			} else {
				checklistId = top.getId();
			}
		}
		
		return checklistId;
	}
	
	
	public List<String> getRecentlyList() throws Exception {
		// The preference holds ids such as "12,7,3", newest first. An absent preference gives an
		// empty list.
		String recent = Globals.getString("recent_tasks", null, this.context);
		List<String> recentArray = new ArrayList<String>();
		if (recent != null) {
			try {
				String[] split = recent.split(",");
				Collections.addAll(recentArray, split);
			} catch (Exception e) {
				throw new Exception("getRecentlyList:cannot split:" + recent);
			}
		}
		return recentArray;
	}
	
	public void setRecentlyList(List<String> recently) {
		// List.toString gives "[12, 7, 3]", and stripping the brackets and ", " separators stores
		// "12,7,3". An empty list stores an empty string, which getRecentlyList later splits into
		// one empty entry.
		String recent = recently.toString().replace("[", "").replace("]", "").replace(", ", ",");
		
		Globals.saveString("recent_tasks", recent, this.context);
	}
	
	
	public void addToRecentTasks(long id) {
		try {
			// Moves the id to the front and drops any earlier copy, then trims from the end down
			// to the recently-visited-fifo setting. With a limit of 3, adding 5 to 7,3,9 gives
			// 5,7,3.
			List<String> recentList = getRecentlyList();
			String s = String.valueOf(id);
			recentList.remove(s);
			recentList.add(0, s);
			
			AppConfig config = AppConfigManager.getAppConfig(this.context);
			// Without a config nothing is saved, and a missing or unparsable limit saves the list
			// untrimmed. Errors are logged, never thrown.
			if (config == null) {
				ChecklistLogger.log(Log.ERROR, "TaskController.addToRecentTasks", "Could not get config");
			} else {
				String sLimit = config.getSettings().get("recently-visited-fifo");
				if (sLimit != null && sLimit.length() > 0) {
					try {
						int limit = Integer.parseInt(sLimit);
						// trim if needed
						while(recentList.size() > limit) {
							recentList.remove(recentList.size() -1);
						}
					} catch (Exception e) {
						Log.e("TaskController", "addToRecentTasks. Could not trim FIFO:" + e.getMessage());
					}
				}
				setRecentlyList(recentList);
			}						
		} catch (Exception e) {
			Log.e("TaskController", "addToRecentTasks:" + e.getMessage());
		}
	}
	
	
	public void removeFromRecentTasks(long id) {
		try {
			List<String> recentList = getRecentlyList();
			// Removing an id that is not in the list still rewrites the preference unchanged.
			// Errors are only logged.
			recentList.remove(String.valueOf(id));
			setRecentlyList(recentList);
		} catch (Exception e) {
			Log.e("TaskController", "removeFromRecentTasks:" + e.getMessage());
		}
	}	
	

	public Task getRootTask(Task task) {
		// Walks parent links, loading one row per level, up to the task whose parent id is 0. A
		// null task, or a parent that fails to load, returns null.
		if (null != task && task.getParentId() != 0) {
			Task parent = this.taskDAO.load(task.getParentId());
			task = getRootTask(parent);
		}
		return task;
	}
	

	/**
	 * copy
	 */
	
	public	boolean copyTasks(List<Task> tasks, Task toParent) {
		// Each task is copied with its whole subtree under toParent, without sharing or
		// assignment. The first failed copy returns false, leaving earlier copies in place.
		for (Task origin : tasks) {
			Task newTask = duplicateTask(origin, toParent, false, origin.getLevel());
			if(newTask == null) {
				return false;
			}
		}
		return true;
	}	
	
	
	/**
	 * duplicate
	 */
	
	public Task duplicate(Task origin) {
		// Assignment is carried over only for a task that is not a checklist and has contacts. The
		// copy is created under the same parent, which is reloaded from the database.
		boolean includeSharing =  (!origin.isChecklist() && origin.hasContacts());
		Task parent = null;
		if (origin.getParentId() > 0) {
			parent = this.taskDAO.load(origin.getParentId());
		}
		Task copy = duplicateTask(origin, parent, includeSharing, origin.getLevel());
		return copy;
	}
	
	
	private	Task duplicateTask(Task origin, Task toParent, boolean includeSharing, int level) {
		// The copy is created through add, which takes sync and sharing from toParent and queues
		// an Add. Importance and notes then go through the normal update methods so they sync too.
		Task newTask = this.add(toParent, origin.getName(), origin.getPosition(), origin.isSync());
		if (newTask == null) {
			return null;
		} else {

			newTask.setLevel(level);
			newTask.setSubtasksCount(origin.getSubtasksCount());
			if(origin.getParent() != null) {
				newTask.setParent(origin.getParent());
			}	
			if(toParent != null) {
				// The copy is also appended to toParent's in-memory subtask list, so a caller
				// holding that parent sees it without a reload.
				toParent.getSubTasks().add(newTask);
			}
			if(origin.isImportant()) {
				this.updateImportance(newTask, origin.getImportance());
			}
			if(origin.getNotes() != null && !StringUtils.isEmpty(origin.getNotes())) {
				this.updateNotes(newTask, origin.getNotes());
			}
			if (includeSharing) {
				// keep the original assignment on the copy
				this.assignTask(newTask, origin.getAssignedTo(), origin.getAssignedToAvatar());
			}
			// The original's children are reloaded and copied under the new task at level + 1,
			// recursing to any depth.
			Task list = this.taskDAO.loadList(origin);
			if(list != null) {
				for (Task t : list.getSubTasks()) {
					this.duplicateTask(t, newTask, includeSharing, level + 1);
				}
			}
		}
		return newTask;
	}

	
	/**
	 * Import of a full task tree
	 */
	
	public boolean processFull(String topExtId, TaskJSON jsonChild) {
		// A null jsonChild does nothing. With no topExtId, or one that matches nothing, the tree
		// is saved under an empty top-level Task. Returns true in every case.
		if (jsonChild != null) {
			Task task = null;
			if (StringUtils.isEmpty(topExtId)) {
				task = new Task(); 
			} else {
				task = this.getTasksListExt(topExtId);
			}
			if (null == task) {
				task = new Task(); 
			}
			
			// Siblings from the incoming position on are raised by one before the parser saves the
			// tree, so it can take that position.
			this.taskDAO.moveUp(task.getId(), jsonChild.getPosition());
			
			ChecklistsParserJson parserJson = new ChecklistsParserJson(this.context);
			Task root = parserJson.saveTask(jsonChild, task);
			
			// Posts for the saved root's parent and, when that differs, for its top task.
			BusProvider.getInstance().post(new TaskChangedEvent(root.getParentId()));
			if (root.getParentId() != root.getTopId()) {
				BusProvider.getInstance().post(new TaskChangedEvent(root.getTopId()));
			}			
		}
		return true;
	}
	
	/**
	 * Reminders
	 */

	public void setReminder(Task task, String dueDate, String dueDateTime, String reminderType) {
		if(task != null) {
			// The due date is written first. The repeat value is then derived from dueDate for
			// each type: daily uses the time and weekly the Calendar day of week, 1 Sunday to 7
			// Saturday, matching the 1-based numbers read by getRepeatText.
			task.setDueDate(dueDate);
			task.setDueDateTime(dueDateTime);
			this.updateDueDate(task, task.getDueDate(), task.getDueDateTime());
			if (StringUtils.equals("none", reminderType)) {
				task.setReminderType(null);
				task.setReminderWhen(null);
				this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			} else if (StringUtils.equals("daily", reminderType)) {
				task.setReminderType("daily");
				task.setReminderWhen(dueDateTime);
				this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			} else if (StringUtils.equals("weekly", reminderType)) {
				task.setReminderType("weekly");
				Integer dayOfTheWeek = null;
				try {
					Date date = RemindersController.taskDateFormatter.parse(dueDate);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);						
				} catch (ParseException e) {
					ChecklistLogger.exception("TaskController.setReminder.weekly:" + dueDate);
				}
				if (dayOfTheWeek != null) {
					task.setReminderWhen(dayOfTheWeek.toString());
					this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
				}					
			} else if (StringUtils.equals("monthly", reminderType)) {
				task.setReminderType("monthly");
				String dayOfMonth = null;
				try {
					Date date = RemindersController.taskDateFormatter.parse(dueDate);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));						
				} catch (ParseException e) {
					ChecklistLogger.exception("TaskController.setReminder.monthly:" + dueDate);
				}
				if (dayOfMonth != null) {
					task.setReminderWhen(dayOfMonth);
					this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
				}					
			} else if (StringUtils.equals("annually", reminderType)) {
				task.setReminderType("annually");
				String annual = null;
				try {
					Date date = RemindersController.taskDateFormatter.parse(dueDate);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					// Annual values are day, then the 1-based month, joined by a hyphen: day 5 of
					// month 3 gives "5-3".
					annual = calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1);						
				} catch (ParseException e) {
					ChecklistLogger.exception("TaskController.setReminder.annually:" + dueDate);
				}
				if (annual != null) {
					task.setReminderWhen(annual);
					this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
				}					
			}
			// A due-date alarm is scheduled in every case, even for "none"; this method never
			// creates a repeat alarm.
			RemindersController.createDueDateAlarm(context, task);
		}	
	}
	
	public void deleteReminder(Task task) {
		// Clears all four reminder fields, writes them through the normal update methods, and
		// cancels both alarm ids: the task id and Integer.MAX_VALUE minus the task id.
		if(task != null) {
			task.setDueDate(null);
			task.setDueDateTime(null);
			task.setReminderType(null);
			task.setReminderWhen(null);

			this.updateDueDate(task, task.getDueDate(), task.getDueDateTime());
			this.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
			
			RemindersController.cancelAlarm(context, (int)task.getId());
			RemindersController.cancelAlarm(context, Integer.MAX_VALUE-(int)task.getId());
		}	
	}
	
	public boolean registerAllNotifications() {
		// Re-creates a due-date alarm for every task the DAO returns, then registers the user's
		// daily reminder. A null list returns false before either step.
		List<Task> all = this.taskDAO.getAllReminders();
		if(all == null) return false;
		
		for (Task task : all) {
			RemindersController.createDueDateAlarm(context, task);			
		}
		
		UserController userController = new UserController(this.context);
		userController.registerDailyReminder();
		
		return true;
	}
	
	public Task getTreeChecklist(long taskId, int depth) {
		return this.taskDAO.loadChecklist(taskId, depth);
	}	

	public Task getTreeChecklist(long taskId, int depth, int sort) {
		return this.taskDAO.loadChecklist(taskId, depth, sort);
	}	
	
	public List<Task> getTreeChecklists(int count) {
		return this.taskDAO.loadChecklists(count);
	}	
	
	/**
	 * Used by code that requires only the name and does not have a task object
	 */	
	public String getTaskName(long taskId) {
		return this.taskDAO.getTaskName(taskId);
	}
	
	public long getFirstChecklistId() {
		// Returns the id of the top-level checklist at position 0, as reported by the DAO.
		return this.taskDAO.getChecklistIdAtPosition(0);
	}

	public Task runChecklist(String id, String name) {
		// Network and credential failures return null. A false result also returns null and posts
		// no event.
		RunChecklist api = new RunChecklist(id, name);
		boolean success = false;
		try {
			success = api.execute(this.context);
		} catch (IOException e) {
			return null;
		} catch (BadCredentials e) {
			return null;
		}
		Task checklist = null;
		if (success) {
			ChecklistsParserJson parser = new ChecklistsParserJson(this.context);
			parser.setJson(api.getResult());
			try {
				// A parse failure is logged and leaves checklist null, but the top-level change
				// event is still posted whenever the call succeeded.
				checklist = parser.parseChecklist();
			} catch (Exception e) {
				ChecklistLogger.exception("TaskController.runChecklist.parse:" + id, e);
			}
			BusProvider.getInstance().post(new TaskChangedEvent(0));
		} 
		return checklist;
	}
	
}
