/*
 * Invites a locally stored contact and merges the server's reply back into the local record.
 * execute loads the Contact for objectId, POSTs its name and email to contacts/invite, parses the
 * 200 response body with Jackson into a ContactJSON, merges that into the loaded contact through
 * ContactsParserJson and saves it with ContactDAO.update. Credential and I/O exceptions from the
 * call itself propagate.
 */
package com.norrilia.android.api.commands.contact;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.parsers.ContactsParserJson;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.models.Contact;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Invite extends Command{
	
	public static final String CommandClass    = "Contact.Invite";
	private static final String METHOD         = "invite";
	
	
	/**
	 * The id given here is the local contact id that execute later loads through ContactDAO.
	 */
	public Invite(long contactId){
		
		super(CommandClass);
		
		objectId = contactId;
	}
	
	
	public Invite(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
	{
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}
	
	
	@Override
	public boolean execute(Context context) throws BadCredentials, IOException
	{
		boolean success = false;
		
		API api = new API(context);
		
		ContactDAO mDAO = new ContactDAO();
		
		Contact contact = mDAO.load(getObjectId());
		
		// With no local contact nothing is sent and the result is false.
		if(contact != null){
			Map<String, String> params = new HashMap<String, String>();
			addCID(params);
			
			params.put("name", contact.getName());
			params.put("email", contact.getEmail());
		
			
			APIResponse res = api.call("contacts", METHOD,
					params, HttpMethods.POST);
			
			if (res != null && res.getCode() == HttpURLConnection.HTTP_OK){
				ObjectMapper mapper = null;
				// Any exception while parsing the body or saving the contact is printed and
				// swallowed, so the server may have accepted the invite while execute still
				// returns false.
				try {
					 mapper = new ObjectMapper();
					ContactJSON jContact = mapper.readValue(res.getBody(),ContactJSON.class);
					
					if(jContact!=null){
						// The merged contact replaces the loaded one, so the saved record carries
						// the values from the reply.
						contact = ContactsParserJson.parseContact(jContact, contact);
						
						mDAO.update(contact);
						success = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				} 
				
				
				
			}
		}
		
		return success;
	}
}
