/*
 * Removes a task share for a contact on the server, like Share but with a DELETE to
 * tasks/{extId}/unshare. Both the local task id and the local contact id must map to server ids
 * through TaskDAO and ContactDAO before the request is made; otherwise execute returns false.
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

public class UnShare extends Command
{
	public static final String	CommandClass	= "Task.UnShare";
	private static final String	METHOD			= "unshare";
	private static final String	CONTACT_ID		= "contactId";

	public UnShare(int id, long contactId)
	{
		super(CommandClass);
		this.objectId = id;
		// The contact id is stored as decimal text so it fits the string-only ext map and can be
		// parsed back in execute.
		ext.put(CONTACT_ID, Long.toString(contactId));
	}

	public UnShare(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext)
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
			long contactId = Long.parseLong(ext.get(CONTACT_ID));
			String extContactId = cDAO.getContactId(contactId);
			// An unmapped contact fails the command before any request is sent, as in Share.
			if (extContactId == null)
			{
				return false;
			}
			addCID(parameters);
			parameters.put(CONTACT_ID, extContactId);
			APIResponse response = api.call("tasks", extId + "/" + METHOD, parameters,
					HttpMethods.DELETE);
			// A null response or any code other than 200 reports failure; BadCredentials and
			// IOException from the call propagate to the caller.
			if (response == null || response.getCode() != 200)
			{
				result = false;
			}
		}
		return result;
	}
}
