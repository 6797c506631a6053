/*
 * Queues a request to start a run of a checklist on the server and later sends it. The first
 * constructor stores the checklist id, the open-tasks flag and the start time as strings in ext.
 * When execute is called with a Context, it turns the local checklist id into its server id
 * through TaskDAO and POSTs to runs/add. It then stores the server's run id against this command's
 * object id with RunDAO.
 */
package com.norrilia.android.api.commands.run;

import android.content.Context;

import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Add extends Command
{
	public Add(long objectId, long checklistId, boolean openTasks, Date start)
	{
		super(Add.CommandClass);
		super.objectId = objectId;
		ext.put(CHECKLIST_ID, Long.toString(checklistId));
		ext.put(OPEN_TASKS, openTasks ? "true" : "false");
		// The time is formatted in the device's default time zone, on a 24-hour clock, to the
		// second, and execute sends this string unchanged as "start".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ext.put(START, dateFormat.format(start));
	}
	
	public Add(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Add.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		Long checklistId = Long.parseLong(ext.get(CHECKLIST_ID));
		if(checklistId != null)
		{
			TaskDAO taskDAO = new TaskDAO();
			String extParentId = taskDAO.getExtId(checklistId);
			// If the checklist has no server id, nothing is sent and true is returned, so the
			// command counts as done.
			if(extParentId != null)
			{
				Map<String, String> params = new HashMap<String, String>();
				addCID(params);
				params.put("checklistId", extParentId);
				params.put("openTasks", ext.get(OPEN_TASKS));
				params.put("start", ext.get(START));
				APIResponse response = api.call("runs", METHOD, params, HttpMethods.POST);
				if(response != null && response.getCode() == 200)
				{
					String responseBody = response.getBody();
					String extRunId = null;
					try
					{
						JSONObject json = new JSONObject(responseBody);
						// A body that is not JSON, or that has no "id", is caught below; extRunId
						// then stays null and the method returns false.
						extRunId = json.getString("id");
					} catch(Exception ex) { }
					if(extRunId != null)
					{
						RunDAO runDAO = new RunDAO();
						// The command's result is whatever RunDAO reports for saving the link
						// between the local run and the server id.
						success = runDAO.updateExtId(getObjectId(), extRunId);
					}
				}
			}
			else
				success = true;
		}
		else
			success = true;
		return success;
	}

	public static final String CommandClass = "Run.Add";
	private static final String METHOD = "add";
	private static final String CHECKLIST_ID = "checklistId";
	private static final String OPEN_TASKS = "openTasks";
	private static final String START = "start";
}
