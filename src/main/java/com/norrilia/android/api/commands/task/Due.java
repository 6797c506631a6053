/*
 * Sets a task's due date, time and reminder on the server. The constructor copies only the
 * non-null arguments into ext. Execute maps the task to its server id and PUTs all four values to
 * tasks/{server id}/due, passing each one through getRemovedNull.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Due extends Command
{
	public Due(long taskId, String date, String time, String reminderTerm, String reminderValue)
	{
		super(Due.CommandClass);
		
		super.objectId = taskId;
		// A value left out here makes ext.get return null for it in execute, so getRemovedNull
		// receives null for that key.
		if(date != null)
			ext.put(DATE, date);
		if(time != null)
			ext.put(TIME, time);
		if(reminderTerm != null)
			ext.put(REMINDER_TERM, reminderTerm);
		if(reminderValue != null)
			ext.put(REMINDER_VALUE, reminderValue);
	}
	
	public Due(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Due.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extTaskId = taskDAO.getExtId(objectId);
		if(extTaskId != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			// All four keys are always put, whether or not the constructor stored them, so what
			// getRemovedNull returns for null decides what is sent.
			params.put(DATE, getRemovedNull(ext.get(DATE)));
			params.put(TIME, getRemovedNull(ext.get(TIME)));
			params.put(REMINDER_TERM, getRemovedNull(ext.get(REMINDER_TERM)));
			params.put(REMINDER_VALUE, getRemovedNull(ext.get(REMINDER_VALUE)));
			APIResponse response = api.call("tasks", extTaskId + "/" + METHOD, params, HttpMethods.PUT);
			// Only a 200 response counts as success; if the task has no server id, nothing is sent
			// and false is returned.
			if(response != null && response.getCode() == 200)
			{
				success = true;
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.Due";
	private static final String METHOD = "due";
	private static final String DATE = "date";
	private static final String TIME = "time";
	private static final String REMINDER_TERM = "reminderTerm";
	private static final String REMINDER_VALUE = "reminderValue";
}
