/*
 * Uploads a local file as media and keeps the server's reply body. The first constructor stores
 * uri, filename and caption in ext and keeps a progress callback in a field; execute passes
 * filename, uri, the callback and cid to API.uploadMedia. getResult returns null until an upload
 * receives an HTTP 200.
 */
package com.norrilia.android.api.commands.media;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.utils.UploadAttachmentAsync;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

public class Upload extends Command{
	public static final String CommandClass    = "Media.Upload";

	static final String URI        = "uri";
	static final String FILENAME        = "filename";
	static final String CAPTION        = "caption";
	
	private static final String METHOD         = "upload";
	
	String result;
	/**
	 * Held only in this field, not in ext, so a command built by the five-argument constructor has
	 * a null callback.
	 */
	UploadAttachmentAsync uploadAttachmentAsync;
	
	public Upload(String uri, String filename, String caption, UploadAttachmentAsync uploadAttachmentAsync) {
		super(CommandClass);

		ext.put(URI, uri);
		ext.put(FILENAME, filename);
		ext.put(CAPTION, caption);
		
		this.uploadAttachmentAsync = uploadAttachmentAsync;
	}
	
	public Upload(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}
	
	@Override
	public boolean execute(Context context)
	{
		boolean success = false;
		
		API api = new API(context);
		
		APIResponse res = null;
		// Every exception from the upload is printed and swallowed, so a failure shows only as a
		// false return and result stays unchanged.
		try {
			res = api.uploadMedia(ext.get(FILENAME), ext.get(URI), 60000, uploadAttachmentAsync, cid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Update result
		if (res != null
				&& res.getCode() == HttpURLConnection.HTTP_OK) {
			
			// The raw body is kept as text for getResult; parsing it is left to the caller.
			result = res.getBody();
			success = true;
		}
		
		return success;
	}
	
	public String getResult()
	{
		return result;
	}
}
