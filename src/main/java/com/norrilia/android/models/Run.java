/*
 * Represents one run of a checklist, with local and external ids, dates, a status, result counts
 * and its list of RunTask entries. The RunJSON constructor copies the parsed fields, builds a
 * RunTask for each parsed task and tallies the ok, not-ok and noted tasks in the same pass. Tasks
 * are found by task id through linear scans of the list. updateTask replaces an entry but leaves
 * the tallies as they were.
 */
package com.norrilia.android.models;

import com.norrilia.android.api.parsers.models.RunJSON;
import com.norrilia.android.api.parsers.models.RunTaskJSON;
import com.norrilia.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Run
{
	public static final int STATUS_DELETED = -1;
	
	public static final int STATUS_OPEN = 0;
	
	long id;
	
	String extId;

	String extChecklistId;
	
	String ownerId;
	
	int status = STATUS_OPEN;
	
	java.util.Date start;
	
	java.util.Date end;
	
	boolean openTasks;
	
	long checklistId;
	
	long contactId;
	
	/**
	 * Neither constructor fills this; only setTotalTasks sets it, so it may differ from
	 * tasks.size().
	 */
	int totalTasks;
	
	int ok;
	
	int nok;
	
	/**
	 * Counts the tasks whose notes are non-empty, not the number of notes.
	 */
	int notes;
	
	List<RunTask> tasks = new ArrayList<RunTask>();

	String contactName;
	
	public Run()
	{
		
	}
	
	/**
	 * The local id, checklistId, contactId and totalTasks keep their defaults here. Only the
	 * external ids, owner, dates, openTasks and tasks come from the JSON.
	 */
	public Run(RunJSON jRun)
	{
		this.extId = jRun.getId();
		this.extChecklistId = jRun.getChecklistId();
		// The value is a boxed Boolean, and unboxing a null would throw, so a missing flag leaves
		// openTasks false.
		if (jRun.getOpenTasks() != null)
		{
			this.openTasks = jRun.getOpenTasks();
		}
		this.ownerId = jRun.getOwnerId();
		this.status = STATUS_OPEN;
		this.start = jRun.getStart();
		this.end = jRun.getEnd();
		
		if (jRun.getTasks() != null)
		{
			for (RunTaskJSON rtj : jRun.getTasks())
			{
				// Each task is built with this run passed in. With results 0, -1, 0 and 2, the
				// loop ends with ok at 2 and nok at 1, and the 2 counts toward neither.
				RunTask rt = new RunTask(this, rtj);
				tasks.add(rt);
				// result 0 counts as ok, -1 as not ok
				if (rt.getResult() == 0)
				{
					ok++;
				} else if (rt.getResult() == -1)
				{
					nok++;
				}
				if (!StringUtils.isEmpty(rt.getNotes()))
				{
					notes++;
				}
			}
		}
	}

	public java.util.Date getStart()
	{
		return start;
	}

	public void setStart(java.util.Date start)
	{
		this.start = start;
	}

	public java.util.Date getEnd()
	{
		return end;
	}

	public void setEnd(java.util.Date end)
	{
		this.end = end;
	}
	
	public long getChecklistId() {
		return checklistId;
	}

	public void setChecklistId(long checklistId) {
		this.checklistId = checklistId;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public int getOk() {
		return ok;
	}

	public void setOk(int ok) {
		this.ok = ok;
	}

	public int getNok() {
		return nok;
	}

	public void setNok(int nok) {
		this.nok = nok;
	}

	public int getNotes() {
		return notes;
	}

	public void setNotes(int notes) {
		this.notes = notes;
	}

	public boolean isOpenTasks()
	{
		return openTasks;
	}

	public void setOpenTasks(boolean openTasks)
	{
		this.openTasks = openTasks;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getExtId() {
		return extId;
	}

	public void setExtId(String extId) {
		this.extId = extId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<RunTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<RunTask> tasks) {
		this.tasks = tasks;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public String getExtChecklistId()
	{
		return extChecklistId;
	}

	public void setExtChecklistId(String extChecklistId)
	{
		this.extChecklistId = extChecklistId;
	}

	public String getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}
	
	/**
	 * Returns the first task with that task id, or null when none matches.
	 */
	public RunTask getRunTask(long id)
	{
		RunTask rt = null;
		for (RunTask task : tasks)
		{
			if (task.getTaskId() == id) 
			{
				rt = task;
				break;
			}
		}
		return rt;
	}

	/**
	 * Returns the index of the first matching task, or -1 when there is none.
	 */
	private int getRunTaskPosition(long id)
	{
		int pos = -1;
		for (int i=0; i<tasks.size(); i++) 
		{
			RunTask task = tasks.get(i);
			if (task.getTaskId() == id) 
			{
				pos = i;
				break;
			}
		}
		return pos;
	}	
	
	/**
	 * Removes the first task with the same task id, if any, then appends newRT, so a replaced task
	 * moves to the end of the list. The ok, nok and notes counts are not recomputed.
	 */
	public void updateTask(RunTask newRT)
	{
		int pos = getRunTaskPosition(newRT.getTaskId());
		if (pos >= 0)
		{
			tasks.remove(pos);
		}
		tasks.add(newRT);
	}

	public void setContactName(String contactName)
	{
		this.contactName = contactName;		
	}

	public String getContactName()
	{
		return contactName;
	}
	
}
