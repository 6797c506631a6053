/*
 * Deletes one media item on the server by sending DELETE media/<id>. The id is kept in ext under
 * "id", so a command rebuilt from its stored map by the five-argument constructor still knows what
 * to delete. Credential and I/O exceptions propagate to the caller.
 */
package com.norrilia.android.api.commands.media;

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

public class Delete extends Command{
	public static final String CommandClass    = "Media.Delete";

	static final String ID        = "id";
	
	public Delete(String id) {
		super(CommandClass);

		// String.valueOf on a String argument resolves to valueOf(Object), so a null id is stored
		// as the text "null".
		ext.put(ID, String.valueOf(id));

	}
	
	public Delete(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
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
		
		// The stored id is used directly as the method path, e.g. "m17" targets media/m17.
		APIResponse res = api.call("media", ext.get(ID),
				params, HttpMethods.DELETE);
		
		// Only HTTP 200 counts as success; the body is not read.
		if (res != null
				&& res.getCode() == HttpURLConnection.HTTP_OK) {

			success = true;
		}
		
		
		return success;
	}

}
