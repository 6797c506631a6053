/*
 * Sends a DELETE for one run to the server. Execute loads the local run by object id through
 * RunDAO and calls runs/{server id}/delete with only the parameters that addCID adds.
 */
package com.norrilia.android.api.commands.run;

import android.content.Context;

import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.models.Run;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Delete extends Command
{
	public Delete(long objectId)
	{
		super(Delete.CommandClass);
		super.objectId = objectId;
	}
	
	public Delete(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Delete.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		// This starts as true, so a run that no longer loads locally counts as deleted and no
		// request is made.
		boolean success = true;
		API api = new API(ctx);
		
		RunDAO runDAO = new RunDAO();
		Run run = runDAO.load(objectId);
		if(run != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			APIResponse response = api.call("runs", run.getExtId() + "/" + METHOD, params, HttpMethods.DELETE);
			// A missing response, or any code other than 200, makes the command report failure.
			if(response == null || response.getCode() != 200)
				success = false;
		}
		return success;
	}

	public static final String CommandClass = "Run.Delete";
	private static final String METHOD = "delete";
}
