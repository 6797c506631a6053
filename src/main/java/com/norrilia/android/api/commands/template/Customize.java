/*
 * Asks the server to customize a template identified by id and keeps the returned body. execute
 * POSTs to templates/{id}/customize with only the parameters from addCID. On a 200 reply it saves
 * the body for getResult.
 */
package com.norrilia.android.api.commands.template;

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

public class Customize extends Command {
    public static final String CommandClass = "Template.customize";
    public static final String METHOD = "customize";
    private static final String ID = "id";
    private String result;

    public Customize(String id) {
        super(CommandClass);
        ext.put(ID, id);
    }


    public Customize(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        // This local boolean shadows the result field; it becomes false for a null response or any
        // non-200 code.
        boolean result = true;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);
        // The id from ext goes straight into the path; no DAO mapping is done here, unlike the
        // task commands.
        APIResponse response = api.call("templates", ext.get(ID) + "/" + METHOD, parameters,
                HttpMethods.POST);
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Null until execute receives a 200 reply.
     */
    public String getResult() {
        return result;
    }

}
