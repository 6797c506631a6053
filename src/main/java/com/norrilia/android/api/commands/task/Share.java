/*
 * Shares a task with a contact on the server. The command stores the local task id and the local
 * contact id. execute converts both to server ids through TaskDAO and ContactDAO, then PUTs the
 * contact's server id to tasks/{extId}/share. A missing mapping for either id fails the command
 * before any request is sent.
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

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Share extends Command
{
	public static final String	CommandClass	= "Task.Share";
	private static final String	METHOD			= "share";
	private static final String	CONTACT_ID		= "contactId";

	public Share(int id, long contactId)
	{
		super(CommandClass);
		this.objectId = id;
		ext.put(CONTACT_ID, Long.toString(contactId));
	}

	public Share(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext)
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
			ContactDAO cDAO = new ContactDAO();
			// ext must hold the decimal id written by the first constructor; Long.parseLong throws
			// NumberFormatException for a missing or non-numeric value.
			long contactId = Long.parseLong(ext.get(CONTACT_ID));
			String extContactId = cDAO.getContactId(contactId);
			if (extContactId == null)
			{
				result = false;
			}
			else
			{
				addCID(parameters);
				parameters.put(CONTACT_ID, extContactId);
				APIResponse response = api.call("tasks", extId + "/" + METHOD, parameters,
						HttpMethods.PUT);
				// Only a 200 reply counts as success; a null response or any other code returns
				// false.
				if (response == null || response.getCode() != 200)
				{
					result = false;
				}
			}
		}
		return result;
	}
}
