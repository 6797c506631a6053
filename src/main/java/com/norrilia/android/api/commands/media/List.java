/*
 * Lists the account's media as a command built only from its stored fields. The request carries
 * just the cid, when one is set. The body is dropped, and the boolean alone reports the outcome.
 */
package com.norrilia.android.api.commands.media;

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
 * Queued command that fetches the account's media with a GET on media/list (reply: a
 * MediasJSON). Only a 200 counts.
 */
public class List extends Command
{
    public static final String CommandClass = "Media.List";
    private static final String METHOD = "list";

    /**
     * Restores a stored command; there is no constructor for a new one.
     */
    public List(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
    {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException
    {
        API api = new API(context);
        Map<String, String> params = new HashMap<String, String>();
        addCID(params);
        APIResponse res = api.call("media", METHOD, params, HttpMethods.GET);
        // Any reply but a 200 gives false; exceptions from call propagate to the caller.
        return res != null && res.getCode() == 200;
    }
}
