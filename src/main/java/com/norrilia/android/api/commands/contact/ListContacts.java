/*
 * Lists the account's contacts as a command that can only be rebuilt from its stored fields. The
 * sole request parameter is the cid, when there is one. The reply body is not kept, so execute
 * only tells success.
 */
package com.norrilia.android.api.commands.contact;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Queued command that fetches the account's contacts with a GET on contacts/list (reply: a
 * ContactsJSON). Only a 200 counts.
 */
public class ListContacts extends Command
{
    public static final String CommandClass = "Contact.List";
    private static final String METHOD = "list";

    /**
     * The only constructor, taking the stored id, object id, dates and ext.
     */
    public ListContacts(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
    {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException
    {
        API api = new API(context);
        Map<String, String> params = new HashMap<String, String>();
        addCID(params);
        APIResponse res = api.call("contacts", METHOD, params, HttpMethods.GET);
        // A null reply or any code other than 200 gives false; BadCredentials and IOException from
        // call leave execute uncaught.
        return res != null && res.getCode() == 200;
    }
}
