/*
 * Runs a paged wizard search against the private API and keeps the raw response body. The first
 * constructor stores the query and paging values as strings in ext; execute reads them back, adds
 * the account id and language from User plus fixed mobile and channel values, then sends a version
 * "v2" GET. getResult returns null until an execute call has received an HTTP 200.
 */
package com.norrilia.android.api.commands.campaign;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.models.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class List extends Command{

    private String result;

	/**
	 * Format string with four %s slots in the order q, country, lang, accountId; start and size
	 * are fixed at 0 and 10 in it.
	 */
	static final String API_QUERY = "/wizard/v1/search?q=%s&country=%s&mobile=true&lang=%s&start=0&size=10&accountId=%s&channel=checklistandroid";

	public static final String CommandClass    = "Campaign.list";
	
	private static final String METHOD         = "list";
	private static final String Q              = "q";
	  private static final String COUNTRY        = "country";	
		  private static final String MOBILE           = "mobile";	
				  private static final String LANG             = "lang";				
				  private static final String START             = "start";					
				  private static final String SIZE             = "size";	
				  private static final String CHANNEL             = "channel";
				  private static final String ACCOUNT_ID             = "accountId";



	/**
	 * Paging is stored as text, e.g. start 20 and size 10 become "20" and "10"; the mobile
	 * argument is not stored.
	 */
	public List(String query, boolean mobile, int start, int size)
	{
		super(CommandClass);
		
		ext.put(Q, query);
		ext.put(START, Integer.toString(start));
		ext.put(SIZE, Integer.toString(size));
	}
	
	public List(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}
	
	
	/**
	 * Unlike the contact and media commands, credential and I/O failures are caught here and
	 * reported only as a false result, so callers never see those exceptions.
	 */
	@Override
	public boolean execute(Context context)
	{
		boolean success = false;
		
		API api = new API(context);
		
		String accountId = User.getAccountId(context);
		
		String lang = User.getUserLanguage(context);

		Map<String, String> params = new HashMap<String, String>();
		
		params.put(Q, ext.get(Q));
		// Both values are fixed strings, independent of what the constructor received.
		params.put(MOBILE , "true");
		params.put(LANG , lang);
		params.put(START , ext.get(START));
		params.put(SIZE , ext.get(SIZE));	
		params.put(CHANNEL , "checklistandroid");
		params.put(ACCOUNT_ID , accountId);
		
		APIResponse res = null;
		try {
			res = api.callPrivate("wizard", METHOD, params, HttpMethods.GET, "v2");
		} catch (BadCredentials e) {
			return success;
		} catch (IOException e) {
			return success;
		}
		
		// Update result
		if (res != null && res.getCode() == HttpURLConnection.HTTP_OK)
		{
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
