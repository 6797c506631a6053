/*
 * Replaces a task's notes on the server. The constructor stores the text in ext under "notes".
 * Execute maps the local task id to its server id with TaskDAO and PUTs the text under the same
 * "notes" key to tasks/{server id}/notes.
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

public class Notes extends Command
{
	public Notes(long taskId, String notes)
	{
		super(Notes.CommandClass);
		super.objectId = taskId;
		ext.put(METHOD, notes);
	}
	
	public Notes(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Notes.CommandClass, commandId, objectId, creation, execution, ext);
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
			// METHOD serves as the ext key, the request parameter name and the path segment, so
			// changing it changes all three.
			params.put(METHOD, ext.get(METHOD));
			APIResponse response = api.call("tasks", extTaskId + "/" + METHOD, params, HttpMethods.PUT);
			// A null response, or a code other than 200, leaves success false.
			if(response != null && response.getCode() == 200)
				success = true;
		}
		return success;
	}

	public static final String CommandClass = "Task.Notes";
	private static final String METHOD = "notes";
}
