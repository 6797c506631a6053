/*
 * Moves a task under a new parent, at a given position, on the server. The constructor stores the
 * local destination id and the position as strings. Execute maps both the task and the destination
 * to server ids through TaskDAO and PUTs destination and position to tasks/{server id}/move.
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

public class Move extends Command
{
	public Move(long taskId, long destination, long position)
	{
		super(Move.CommandClass);
		super.objectId = taskId;
		ext.put(DESTINATION, Long.toString(destination));
		ext.put(POSITION, Long.toString(position));
	}
	
	public Move(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Move.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extTaskId = taskDAO.getExtId(objectId);
		if(extTaskId != null)
		{
			// The destination is looked up through the same TaskDAO as the task. Its server id is
			// put into params as returned, without the null check that the task's id gets.
			Long destination = Long.parseLong(ext.get(DESTINATION));
			String extDestinationId = taskDAO.getExtId(destination);
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			params.put(DESTINATION, extDestinationId);
			params.put(POSITION, ext.get(POSITION));
			APIResponse response = api.call("tasks", extTaskId + "/" + METHOD, params, HttpMethods.PUT);
			// The result is true only for a 200 response; a task without a server id returns false
			// and nothing is sent.
			if(response != null && response.getCode() == 200)
			{
				success = true;
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.Move";
	private static final String METHOD = "move";
	private static final String POSITION = "position";
	private static final String DESTINATION = "destination";
}
