/*
 * Sends a task's importance level to the server. The constructor stores the int as a decimal
 * string in ext. Execute maps the local task id to its server id with TaskDAO and PUTs the value
 * as "importance" to tasks/{server id}/importance.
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

public class Importance extends Command
{
	public Importance(long taskId, int importance)
	{
		super(Importance.CommandClass);
		super.objectId = taskId;
		// The int widens to a long, so an importance of 3 is stored as "3" and sent unchanged.
		ext.put(METHOD, Long.toString(importance));
	}
	
	public Importance(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Importance.CommandClass, commandId, objectId, creation, execution, ext);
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
			params.put("importance", ext.get(METHOD));
			APIResponse response = api.call("tasks", extTaskId + "/" + METHOD, params, HttpMethods.PUT);
			// Success needs both a server id for the task and a 200 response.
			if(response != null && response.getCode() == 200)
				success = true;
		}
		return success;
	}

	public static final String CommandClass = "Task.Importance";
	private static final String METHOD = "importance";
}
