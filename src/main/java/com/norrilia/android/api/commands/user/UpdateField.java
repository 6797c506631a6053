/*
 * Updates a single user field on the server. The constructor stores the field key and the new
 * value in ext. execute PUTs the value to users/field/{key}, so the key chooses the path; for
 * example, key "timezone" yields field/timezone. Only a 200 reply counts as success.
 */
package com.norrilia.android.api.commands.user;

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

public class UpdateField extends Command {
    public static final String CommandClass = "User.UpdateField";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private String result;

    public UpdateField(String key, String value) {
        super(CommandClass);
        ext.put(KEY, key);
        ext.put(VALUE, value);
    }


    public UpdateField(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = true;
        API api = new API(context);

        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);
        // The literal "value" matches the VALUE constant, so the parameter name equals the ext
        // key.
        parameters.put("value", ext.get(VALUE));
        APIResponse response = api.call("users", "field/" + ext.get(KEY), parameters, HttpMethods.PUT);
        // BadCredentials and IOException from the call are not caught here and reach the caller.
        if (response == null || response.getCode() != 200) {
            result = false;
        }
        return result;
    }

    public String getResult() {
        return result;
    }
}
