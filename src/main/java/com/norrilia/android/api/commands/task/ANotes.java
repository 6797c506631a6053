/*
 * Sends a task's answer notes to the server. The constructor stores the text in ext under "value".
 * Execute maps the local task id to its server id through TaskDAO and PUTs the text as parameter
 * "value" to tasks/{server id}/answer/notes.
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

public class ANotes extends Command
{
	public ANotes(long taskId, String aNotes)
	{
		super(ANotes.CommandClass);
		super.objectId = taskId;
		ext.put(METHOD, aNotes);
	}
	
	public ANotes(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(ANotes.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extTaskId = taskDAO.getExtId(objectId);
		// Without a server id, no request is made and false is returned, unlike the run commands,
		// which return true in that case.
		if(extTaskId != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			params.put("value", ext.get(METHOD));
			APIResponse response = api.call("tasks", extTaskId + "/answer/notes", params, HttpMethods.PUT);
			if(response != null && response.getCode() == 200)
			{
				success = true;
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.ANotes";
	private static final String METHOD = "value";
}
