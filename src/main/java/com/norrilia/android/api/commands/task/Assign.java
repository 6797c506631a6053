/*
 * Assigns a task to a person on the server. The constructor keeps the local contact id in ext.
 * Execute maps the task to its server id, turns the contact id into an account id, and PUTs it as
 * accountId to tasks/{server id}/assignTo.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.models.User;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Assign extends Command
{
	public Assign(long taskId, long contactId)
	{
		super(Assign.CommandClass);
		super.objectId = taskId;
		ext.put(CONTACT_ID, Long.toString(contactId));
	}
	
	public Assign(long commandId, long objectId, Date creation, Date execution, Map<String, String> ext)
	{
		super(Assign.CommandClass, commandId, objectId, creation, execution, ext);
	}
	
	public boolean execute(Context ctx) throws BadCredentials, IOException
	{
		boolean success = false;
		API api = new API(ctx);
		
		TaskDAO taskDAO = new TaskDAO();
		String extTaskId = taskDAO.getExtId(objectId);
		if(extTaskId != null)
		{
			long contactId = Long.parseLong(ext.get(CONTACT_ID));
			
			String accountId;
			// A contact id of 0 takes the account id from User for this Context instead of from
			// ContactDAO; any other id is looked up in ContactDAO.
			if(contactId == 0) //Mean it's me
			{
				accountId = User.getAccountId(ctx);
			}
			else
			{
				ContactDAO contactDAO = new ContactDAO();
				accountId = contactDAO.getAccountId(contactId);
				if(accountId == null) //Does not have an account so don't assign
					return false;
			}
			
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			params.put(ACCOUNT_ID, accountId);
			APIResponse response = api.call("tasks", extTaskId + "/" + ASSIGN_TO, params, HttpMethods.PUT);
			// The method returns true only for a 200 response. A task without a server id, or a
			// contact without an account, gives false and sends no request.
			if(response != null && response.getCode() == 200)
			{
				success = true;
			}
		}
		return success;
	}

	public static final String CommandClass = "Task.Assign";
	private static final String CONTACT_ID = "contactId";
	private static final String ASSIGN_TO = "assignTo";
	private static final String ACCOUNT_ID = "accountId";
}
