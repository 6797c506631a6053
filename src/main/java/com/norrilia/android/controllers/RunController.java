/*
 * Coordinates checklist runs and their per-task results between the local database and the sync
 * queue. Local edits (add, delete, markResult, updateNotes) write through the DAOs and then queue
 * a command on the SyncManager. The Ext methods apply data that arrives with external ids and
 * queue nothing. Owner accounts map to a local contact id, where -1 stands for the own account or
 * an unknown contact. After a write, the inner UpdateCounters task recomputes the run's stored
 * result, notes or task counters in the background, using the same DAO instances.
 */
package com.norrilia.android.controllers;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.DAO.RunTaskDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.run.Add;
import com.norrilia.android.api.commands.run.Delete;
import com.norrilia.android.api.commands.run.UpdateTask;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RunController {
	Context context;
	TaskDAO taskDAO;
	RunDAO runDAO;
	RunTaskDAO runTaskDAO;
	ContactDAO contactDAO;
	SyncManager syncManager;
	
	public RunController(Context context) {
		this.context = context;
		taskDAO = new TaskDAO();
		runDAO = new RunDAO();
		runTaskDAO = new RunTaskDAO();
		contactDAO = new ContactDAO();
		syncManager = new SyncManager(context);
	}
	
	/**
	 * Creates a run owned by the local user (contact -1) and queues an Add command with the same
	 * timestamp as the stored row. If the insert fails it returns null and queues nothing.
	 */
	public Run add(long checklistId, boolean openTasks){
		Date timestamp = new Date();
		Run run = runDAO.insert(checklistId, -1L, openTasks, timestamp);
		if (run == null) return null;
		
		Command command = new Add(run.getId(), checklistId, openTasks, timestamp);
		syncManager.add(command);
		return run;
	}
	
	/**
	 * Stores a run received with external ids. Returns true when the checklist's external id is
	 * unknown, so the caller treats the item as handled, and false only when the insert fails.
	 */
	public boolean addExt(String extRunId, String extChecklistId, int status, String start, String end, String extOwnerId, boolean openTasks){
		boolean ok = false;
		
		Long checklistId = taskDAO.getIdFromExt(extChecklistId);
		if (checklistId == null) return true;//Without checklistId, we cannot obtain an ID
		
		String accountId = User.getAccountId(context);
		
		// An owner equal to the own account, or one with no matching contact, is stored as -1.
		Long contactId;
		if (StringUtils.equals(accountId, extOwnerId)){
			contactId = -1L;
		} else {
			contactId = contactDAO.getIdByAccountId(extOwnerId);
			if (contactId == null){
				contactId = -1L;
			}
		}
		
		// A date that fails to parse, including a null string, whose NullPointerException is also
		// caught, falls back to the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date dStart;
		try {
			dStart = sdf.parse(start);
		} catch (Exception e) {
			dStart = new Date();
		}
		Date dEnd;
		try {
			dEnd = sdf.parse(end);
		} catch (Exception e) {
			dEnd = new Date();
		}
		
		Run run = new Run();
		run.setExtId(extRunId);
		run.setExtChecklistId(extChecklistId);
		run.setChecklistId(checklistId);
		run.setStatus(status);
		run.setContactId(contactId);
		run.setStart(dStart);
		run.setEnd(dEnd);
		run.setOpenTasks(openTasks);
		run.setOwnerId(extOwnerId);
		
		run = runDAO.insert(run);
		// Only the task counter is recomputed here, from the checklist. The result and notes
		// counters are left as stored.
		if (run != null) new UpdateCounters(run.getId(),false, false, checklistId).startTask();
		ok = run != null;//If there is no error, the run has an id...
		return ok;
	}
	
	public List<Run> loadRuns(long checklistId){
		List<Run> runs = runDAO.loadPerChecklist(checklistId);
		//Populate names of contact IDs
		for(Run run: runs){
			// -1 marks a run of the own account or an unknown contact, so no contact name is
			// looked up.
			if (run.getContactId() != -1){
				String contactName = contactDAO.getNameById(run.getContactId());
				run.setContactName(contactName);
			} 
		}
		return runs;
	}
	
	public Run loadRun(long runId){
		Run run = runDAO.load(runId);
		if (run != null) {
			// Attaching the run's tasks lets markResult and updateNotes find an existing entry
			// through getRunTask.
			run.setTasks(runTaskDAO.loadPerRun(runId));
		}
		return run;
	}
	
	public boolean delete(long runId){
		// Tasks are removed and the Delete command is queued only after the run's status update
		// succeeds.
		boolean ok = runDAO.updateStatus(runId);
		if(!ok) return false;
		
		runTaskDAO.deleteRun(runId);
		
		Command command = new Delete(runId);
		syncManager.add(command);
		return true;
	}
	
	public boolean deleteExt(String extRunId){
		// The result of the status update is ignored, so this reports success in every case.
		runDAO.updateStatus(extRunId);
		return true;
	}
	
	public RunTask markResult(Run run, Task task, int result){
		if (run == null) return null;
		if (task == null) return null;
		
		// An existing entry is updated both in the database and on the in-memory run. Otherwise a
		// new row is inserted with contact -1 and the current time.
		RunTask runTask = run.getRunTask(task.getId());
		if (runTask == null) {
			//Insert
			runTask = runTaskDAO.insert(run.getId(), task.getId(), new Date(), -1L, result);
			if (runTask == null) return null;
			
		} else {
			//Update
			runTaskDAO.updateResult(runTask.getId(), result);
			runTask.setResult(result);
		}
		
		// Recounts the run's OK (result 0) and NOK (result -1) totals.
		new UpdateCounters(run.getId(),true, false, null).startTask();
		
		// The notes argument is null, so the command carries only the result.
		Command command = new UpdateTask(run.getId(), runTask.getTaskId(), runTask.getTimestamp(), Integer.valueOf(runTask.getResult()), null);
		syncManager.add(command);
		return runTask;
	}
	
	public RunTask updateNotes(Run run, Task task, String notes){
		if (run == null) return null;
		if (task == null) return null;
		
		RunTask runTask = run.getRunTask(task.getId());
		if (runTask == null) {
			//Insert
			runTask = runTaskDAO.insert(run.getId(), task.getId(), new Date(), -1L, notes);
			if (runTask == null) return null;
			
		} else {
			//Update
			runTaskDAO.updateNotes(runTask.getId(), notes);
			runTask.setNotes(notes);
		}
		
		new UpdateCounters(run.getId(),false, true, null).startTask();
		
		// The result argument is null, so the command carries only the notes.
		Command command = new UpdateTask(run.getId(), runTask.getTaskId(), runTask.getTimestamp(), null, runTask.getNotes());
		syncManager.add(command);
		return runTask;
		
	}
	
	/**
	 * Returns true on every path, including an unknown run or task, so such entries are skipped
	 * rather than retried.
	 */
	public boolean updateTaskExt(String extRunId, String timestamp, String extChecklistTaskId, String extOwnerId, Integer result, String notes){
		Long runId = runDAO.getIdFromExt(extRunId);
		if (runId == null) return true;//If we cannot find the run, we do nothing
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dTimestamp;
		try {
			dTimestamp = sdf.parse(timestamp);
		} catch (Exception e) {
			dTimestamp = new Date();
		}
		
		Long taskId = taskDAO.getIdFromExt(extChecklistTaskId);
		if (taskId == null) return true;//If we cannot find the task, we do nothing
		
		String accountId = User.getAccountId(context);
		Long contactId;
		if (StringUtils.equals(accountId, extOwnerId)){
			contactId = -1L;
		} else {
			contactId = contactDAO.getIdByAccountId(extOwnerId);
			if (contactId == null){
				contactId = -1L;
			}
		}
		
		//Load or create...
		RunTask runTask = runTaskDAO.load(runId, taskId);
		if (runTask == null){
			runTask = new RunTask();
			runTask.setRunId(runId);
			runTask.setTaskId(taskId);
		}
		runTask.setContactId(contactId);
		runTask.setTimestamp(dTimestamp);
		if (result != null) runTask.setResult(result);
		// Null or empty notes leave the current notes unchanged.
		if (!StringUtils.isEmpty(notes)) runTask.setNotes(notes);
		
		if (runTask.getId() == -1){
			runTaskDAO.insert(runTask);
		} else {
			runTaskDAO.update(runTask);
		}
		// Notes are always recounted, while results are recounted only when a result came in.
		new UpdateCounters(runId, result != null, true, null).startTask();
		
		return true;
			
	}

	public boolean updateTotalTasks(long runId, int totalTasks){
		return runDAO.updateTotalTasks(runId, totalTasks);
	}
	
	public void updateTotalsCounter(long runId, long checklistId){
		new UpdateCounters(runId, false, false, checklistId).startTask();
	}
	
	/**
	 * Background recount of one run's counters. Each flag selects one group, several may be set in
	 * the same task, and all reads and writes go through the outer controller's DAOs.
	 */
	class UpdateCounters extends ChecklistAsyncTask<Void, Void, Void>{
		long runId;
		boolean status;
		boolean notes;
		Long checklistId;
		
		public UpdateCounters(long runId, boolean status, boolean notes, Long checklistId){
			this.runId = runId;
			this.status = status;
			this.notes = notes;
			this.checklistId = checklistId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (status){
				int counterOK = runTaskDAO.countResult(runId, 0);
				int counterNOK = runTaskDAO.countResult(runId, -1);
				runDAO.updateResultCounters(runId, counterOK, counterNOK);
			}
			
			if (notes){
				int counter = runTaskDAO.countNotes(runId);
				runDAO.updateNotesCounter(runId, counter);
			}
			
			if (checklistId != null){
				// The checklist's countRunTasks value becomes the run's task counter. If the
				// checklist does not load, that counter stays as it was.
				Task checklist = taskDAO.loadChecklist(checklistId, -1);
				if (checklist != null){
					int counter = checklist.countRunTasks();
					runDAO.updateTasksCounter(runId, counter);
				}
			}
			return null;
		}
		
	}
}
