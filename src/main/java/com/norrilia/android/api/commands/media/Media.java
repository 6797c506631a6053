/*
 * Wraps the media fetch as a Command: the server id lives in ext so a stored command rebuilds
 * through the second constructor, and execute sends it with any cid through API.call, keeping the
 * body only on a 200.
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
 * Fetches one media item, by its server id, with a GET on media/{id}. The body (a MediaJSON with
 * its accessURL) is kept for getResult.
 */
public class Media extends Command
{
    public static final String CommandClass = "Media.Media";

    static final String ID = "id";

    private String result;

    public Media(String id)
    {
        super(CommandClass);
        ext.put(ID, id);
    }

    /**
     * Used when replaying a stored command; ext must already hold the id under "id".
     */
    public Media(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext)
    {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException
    {
        API api = new API(context);
        Map<String, String> params = new HashMap<String, String>();
        addCID(params);
        APIResponse res = api.call("media", ext.get(ID), params, HttpMethods.GET);
        // A null response or any other code returns false and leaves result as before;
        // BadCredentials and IOException from call pass to the caller.
        if (res != null && res.getCode() == 200)
        {
            result = res.getBody();
            return true;
        }
        return false;
    }

    public String getResult()
    {
        return result;
    }
}
