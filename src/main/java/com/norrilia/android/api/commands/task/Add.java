/*
 * Creates a task on the server and links it to its local record. The constructor stores the parent
 * id, name and position as strings in ext. Execute resolves the parent to its server id and POSTs
 * name, destination and position to tasks/add. It then reads "id" from the JSON reply and saves it
 * with TaskDAO.updateExtId for this command's object id.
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

import org.json.JSONObject;

public class Add extends Command
{
	public Add(long objectId, long parentId, String name, int position)
	{
		super(Add.CommandClass);
		super.objectId = objectId;
		ext.put(DESTINATION, Long.toString(parentId));
		ext.put(NAME, name);
		ext.put(POSITION, Long.toString(position));
	}
	
	public Add(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Add.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extParentId = null;
		String sParentId = ext.get(DESTINATION);
		// A missing, empty, non-numeric or non-positive parent leaves extParentId null. For
		// example, "0" fails the > 0 test, and "abc" is caught as a NumberFormatException.
		if(sParentId != null && !"".equals(sParentId))
		{
			try
			{
				Long parentId = Long.parseLong(sParentId);
				if(parentId != null && parentId > 0)
					extParentId = taskDAO.getExtId(parentId);
			} catch(NumberFormatException ex) { }
		}
		
		Map<String, String> params = new HashMap<String, String>();
		addCID(params);
		params.put(NAME, ext.get(NAME));
		params.put(DESTINATION, extParentId);
		params.put(POSITION, ext.get(POSITION));
		APIResponse response = api.call("tasks", METHOD, params, HttpMethods.POST);
		if(response != null && response.getCode() == 200)
		{
			String responseBody = response.getBody();
			String extTaskId = null;
			try
			{
				JSONObject json = new JSONObject(responseBody);
				extTaskId = json.getString("id");
			} catch(Exception ex) { }
			if(extTaskId != null)
			{
				success = taskDAO.updateExtId(getObjectId(), extTaskId);
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.Add";
	private static final String METHOD = "add";
	private static final String NAME = "name";
	private static final String POSITION = "position";
	private static final String DESTINATION = "destination";
}
