/*
 * Declines a contact request by sending DELETE contacts/<id>/decline for a server-side contact id.
 * Unlike Accept, the id is taken as text in the constructor and kept in ext under "ext_id", so no
 * local lookup is done. Credential and I/O exceptions propagate to the caller.
 */
package com.norrilia.android.api.commands.contact;

import android.content.Context;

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

public class Decline extends Command{

	public static final String CommandClass = "Contact.Decline";
	private static final String METHOD = "decline";
	private static final String EXT_ID = "ext_id";

	public Decline(String externalContactId){
		super(CommandClass);
		
		ext.put(EXT_ID, externalContactId);
	}
	
	public Decline(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}
	
	@Override
	public boolean execute(Context context) throws BadCredentials, IOException
	{
		boolean success = false;
		
		API api = new API(context);
		
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			// Read back from ext rather than a field, so a command rebuilt from its stored map
			// still carries the id; e.g. "abc" gives the method path "abc/decline".
			String contactId = ext.get(EXT_ID);
			APIResponse res = api.call("contacts", contactId + "/"+METHOD,
					params, HttpMethods.DELETE);
			
			// Only HTTP 200 counts as success; nothing else is updated locally.
			if (res != null && res.getCode() == HttpURLConnection.HTTP_OK)
			{
				success = true;
			}
			
		return success;
	}

}
