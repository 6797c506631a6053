/*
 * Sends a new status value for a task. The constructor records the local task id and the value
 * under the "status" key. execute looks up the task's server id and PUTs that value to
 * tasks/{extId}/status, failing without a request when no server id exists.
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

public class Status extends Command
{
	public static final String	CommandClass	= "Task.Status";
	private static final String	METHOD			= "status";
	

	public Status(long id, int value)
	{
		super(CommandClass);
		this.objectId = id;
		// The int is stored as its decimal text, for example 3 becomes "3", and execute sends that
		// text unchanged.
		ext.put("status", Long.toString(value));
	}

	public Status(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdDate, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException
	{
		boolean result = true;
		API api = new API(context);
		TaskDAO tDAO = new TaskDAO();
		Map<String, String> parameters = new HashMap<String, String>();
		String extId = tDAO.getExtId(objectId);
		if (extId == null)
		{
			result = false;
		}
		else
		{
			
			addCID(parameters);
			parameters.put("status", ext.get("status"));
			APIResponse response = api.call("tasks", extId + "/" + METHOD, parameters,
					HttpMethods.PUT);
			if (response == null || response.getCode() != 200)
			{
				result = false;
			}
		}
		return result;
	}
}
