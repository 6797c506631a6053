/*
 * Accepts a contact request on the server for a contact known locally. The short constructor keeps
 * the local contact id in objectId; execute maps it through ContactDAO to the server-side contact
 * id and sends PUT contacts/<id>/accept. Credential and I/O exceptions from the call propagate to
 * the caller.
 */
package com.norrilia.android.api.commands.contact;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Accept extends Command {
	
	public static final String CommandClass    = "Contact.Accept";
	private static final String METHOD        = "accept";

	public Accept(long id)
	{
		super(CommandClass);
		
		objectId = id;
	}
	
	public Accept(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}
	
	@Override
	public boolean execute(Context context) throws BadCredentials, IOException
	{
		boolean success = false;
		
		API api = new API(context);
		
		ContactDAO mDAO = new ContactDAO();
		
		// If the local contact has no server id, no request is sent and execute returns false.
		String contactId = mDAO.getContactId(objectId);
		
		if(contactId != null){
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			
			
			// E.g. a server id "42" gives the method path "42/accept".
			APIResponse res = api.call("contacts", contactId + "/"+METHOD, params, HttpMethods.PUT);
			
			// Only HTTP 200 counts as success; the response body is not read.
			if (res != null && res.getCode() == HttpURLConnection.HTTP_OK)
			{
				
				success = true;
			}
		}
		
		return success;
	}

}
