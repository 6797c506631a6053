/*
 * Sets how a task's reminder repeats on the server. The first constructor stores the reminder type
 * and timing in ext against the local task id. execute maps that id to a server id through TaskDAO
 * and PUTs both values to tasks/{extId}/reminder. When no server id exists it fails without
 * sending a request.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RepeatReminder extends Command {
    public static final String CommandClass                = "Task.Reminder";
    private static final String METHOD                     = "reminder";
    private static final String TYPE                       = "type";
    private static final String WHEN                       = "when";

    public RepeatReminder(long id, String type, String when) {
        super(CommandClass);
        this.objectId = id;
        // "none" is folded into null so that no type key is stored; for example (5, "none", null)
        // leaves ext empty.
        if ("none".equals(type)) {
            type = null;
        }
        if (type != null) {
            ext.put(TYPE, type);
        }
        if (when != null) {
            ext.put(WHEN, when);
        }
    }


    public RepeatReminder(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = true;
        API api = new API(context);
        TaskDAO tDAO = new TaskDAO();
        Map<String, String> parameters = new HashMap<String, String>();
        String extId = tDAO.getExtId(objectId);
        if (extId == null) {
            result = false;
        } else {
            addCID(parameters);
            // Absent keys yield null from ext and are passed through getRemovedNull before being
            // sent.
            parameters.put(TYPE, getRemovedNull(ext.get(TYPE)));
            parameters.put(WHEN, getRemovedNull(ext.get(WHEN)));
            APIResponse response = api.call("tasks", extId + "/" + METHOD, parameters, HttpMethods.PUT);
            // Only a 200 reply counts as success; BadCredentials and IOException from the call
            // reach the caller.
            if (response == null || response.getCode() != 200) {
                result = false;
            }
        }
        return result;
    }
}
