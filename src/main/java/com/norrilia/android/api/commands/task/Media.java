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

/**
 * Queued command that sends a task's media id list to the server.
 */
public class Media extends Command
{
	/**
	 * ids is stored and sent as one unchanged string, in whatever form the caller built it.
	 */
	public Media(long taskId, String ids)
	{
		super(Media.CommandClass);
		super.objectId = taskId;
		ext.put(IDS, ids);
	}
	
	public Media(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Media.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	/**
	 * BadCredentials and IOException go to the caller, so a queued command is kept for a later
	 * retry; any other exception from the call ends in a false return.
	 */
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
			params.put(IDS, ext.get(IDS));
			APIResponse response;
			try
			{
				response = api.call("tasks", extTaskId + "/" + METHOD, params, HttpMethods.PUT);
				if(response != null && response.getCode() == 200)
				{
					success = true;
				}
			}
			catch(BadCredentials | IOException ex) { throw ex; }
			catch(Exception ex) { } //Any other failure of the call counts as not done
			
		}
		return success;
	}

	public static final String CommandClass = "Task.Media";
	/**
	 * Package-visible, unlike the other key constants.
	 */
	static final String IDS = "ids";
	private static final String METHOD = "media";
}
