package com.norrilia.android.api.commands.user;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server, with a DELETE on users/unsubscribe, that this device's subscriber gets no more
 * pushes. Sent at logout while the token is still there.
 */
public class Unsubscribe extends Command {
    public static final String CommandClass = "User.unsubscribe";
    private static final String METHOD = "unsubscribe";
    private static final String SUBSCRIBER_ID = "subscriberId";

    public Unsubscribe(String subscriberId) {
        super(CommandClass);
        ext.put(SUBSCRIBER_ID, subscriberId);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SUBSCRIBER_ID, ext.get(SUBSCRIBER_ID));
        APIResponse response = api.call("users", METHOD, parameters, HttpMethods.DELETE);
        return response != null && response.getCode() == 200;
    }
}
