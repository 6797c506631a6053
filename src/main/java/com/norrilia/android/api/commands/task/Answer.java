/*
 * Sends a task's answer to the server. The constructor stores the answer text in ext under
 * "value". Execute maps the local task id to its server id with TaskDAO, then PUTs the text as
 * "value" to tasks/{server id}/answer.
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

public class Answer extends Command
{
	public Answer(long taskId, String answer)
	{
		super(Answer.CommandClass);
		super.objectId = taskId;
		ext.put(METHOD, answer);
	}
	
	public Answer(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Answer.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extTaskId = taskDAO.getExtId(objectId);
		// With no server id, no request is made and the result is false; a request succeeds only
		// on a 200 response.
		if(extTaskId != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			params.put("value", ext.get(METHOD));
			APIResponse response = api.call("tasks", extTaskId + "/answer", params, HttpMethods.PUT);
			if(response != null && response.getCode() == 200)
			{
				success = true;
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.Answer";
	private static final String METHOD = "value";
}
