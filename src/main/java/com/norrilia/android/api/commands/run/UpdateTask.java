/*
 * Sends one task's result within a run to the server. The first constructor stores the task id, a
 * formatted timestamp, and the optional result and notes in ext. Execute loads the run through
 * RunDAO, maps the task to its server id with TaskDAO, and PUTs to runs/{run server
 * id}/updateTask.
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
import com.norrilia.android.models.Run;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateTask extends Command
{
	public UpdateTask(long runId, long taskId, Date timestamp, Integer result, String notes)
	{
		super(UpdateTask.CommandClass);
		super.objectId = runId;
		
		ext.put(TASK_ID, Long.toString(taskId));
		
		// The timestamp uses the device's default time zone, a 24-hour clock and second precision,
		// and it is sent as is in "timestamp".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ext.put(TIMESTAMP, dateFormat.format(timestamp));
		
		// For example, a result of 1 is stored as "1", while null or -2 leave no "result" key, so
		// execute then leaves the parameter out.
		if(result != null && result != -2) //A result of -2 is not sent
			ext.put(RESULT, Integer.toString(result));
		
		if(notes != null)
			ext.put(NOTES, notes);
	}
	
	public UpdateTask(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(UpdateTask.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		RunDAO runDAO = new RunDAO();
		Run run = runDAO.load(objectId);
		// If the run or the task's server id is missing, the method returns true without a
		// request, so the command counts as done.
		if(run != null)
		{
			Long taskId = Long.parseLong(ext.get(TASK_ID));
			if(taskId != null)
			{
				TaskDAO taskDAO = new TaskDAO();
				String extTaskId = taskDAO.getExtId(taskId);
				if(extTaskId != null)
				{
					Map<String, String> params = new HashMap<String, String>();
					addCID(params);
					params.put("taskId", extTaskId);
					
					params.put("timestamp", ext.get(TIMESTAMP));
					
					String result = ext.get(RESULT);
					if(result != null)
						params.put("result", result);
					
					String notes = ext.get(NOTES);
					if(notes != null)
						params.put("notes", notes);
					
					APIResponse response = api.call("runs", run.getExtId() + "/" + METHOD, params, HttpMethods.PUT);
					// Only a 200 answer counts; a null response or any other code leaves success
					// false.
					if(response != null && response.getCode() == 200)
					{
						success = true;
					}
				}
				else
					success = true;
			}
			else
				success = true;
		}
		else
			success = true;
		return success;
	}

	public static final String CommandClass = "Run.UpdateTask";
	private static final String METHOD = "updateTask";
	private static final String TASK_ID = "taskId";
	private static final String TIMESTAMP = "timestamp";
	private static final String RESULT = "result";
	private static final String NOTES = "notes";
}
