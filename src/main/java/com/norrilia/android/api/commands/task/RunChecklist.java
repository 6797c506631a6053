/*
 * Asks the server to run a checklist and keeps the returned body. The command holds a server-side
 * id and a name in ext. It POSTs the name to tasks/{id}/run without any local id lookup, and on a
 * 200 reply stores the response body for getResult.
 */
package com.norrilia.android.api.commands.task;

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

public class RunChecklist extends Command {
    public static final String CommandClass = "Task.runChecklist";
    public static final String METHOD = "run";
    private static final String ID = "id";
    private static final String NAME = "name";

    private String result;

    public RunChecklist(String id, String name) {
        super(CommandClass);
        ext.put(ID, id);
        ext.put(NAME, name);
    }


    public RunChecklist(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        // This local boolean shadows the result field, so the body is written through this.result.
        boolean result = true;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);
        parameters.put(NAME, ext.get(NAME));
        APIResponse response = api.call("tasks", ext.get(ID) + "/" + METHOD, parameters,
                HttpMethods.POST);
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Null until an execute call gets a 200 reply; a later failed call leaves an earlier body in
     * place.
     */
    public String getResult() {
        return result;
    }

}
