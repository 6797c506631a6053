package com.norrilia.android.api.commands.template;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.commands.Command;

/**
 * Loads a template from its public url (a template link) with a plain GET, without token or
 * headers, and keeps the template tree for getResult.
 */
public class GetByUrl extends Command {
    public static final String CommandClass = "Template.getByUrl";
    private static final String URL = "url";
    private String result;

    public GetByUrl(String url) {
        super(CommandClass);
        ext.put(URL, url);
    }

    @Override
    public boolean execute(Context context) {
        // loadRemote gives null on any failure or non-200 reply.
        result = new API(context).loadRemote(ext.get(URL));
        return result != null;
    }

    /**
     * Null until execute gets a 200 response.
     */
    public String getResult() {
        return result;
    }
}
