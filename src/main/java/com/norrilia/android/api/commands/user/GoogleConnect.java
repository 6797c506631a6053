/*
 * Signs in through Google by sending an access token and client id to the private
 * users/googleConnect endpoint with GET, passing "v2" as an extra argument to callPrivate. A 200
 * reply makes execute return true and keeps the body for getResult. Any other outcome, including a
 * caught BadCredentials, returns false.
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

public class GoogleConnect extends Command {
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String CLIENT_ID = "clientId";
    String result;
    boolean isNewUser = false;

    public GoogleConnect(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext) {
        // Both constructors pass the fixed string "COMMAND" to Command rather than a CommandClass
        // constant as the other commands do.
        super("COMMAND", id, objectId, createdDate, processed, ext);
    }

    public GoogleConnect(String accessToken, String clientId) {
        super("COMMAND");
        ext.put(ACCESS_TOKEN, accessToken);
        ext.put(CLIENT_ID, clientId);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(ACCESS_TOKEN, ext.get(ACCESS_TOKEN));
        parameters.put(CLIENT_ID, ext.get(CLIENT_ID));
        APIResponse response = null;
        try {
            response = api.callPrivate("users", "googleConnect", parameters,
                    HttpMethods.GET, "v2");
            // isNewUser is read only from a non-null response, so it stays false when there is no
            // reply.
            if (response != null) {
                isNewUser = response.isNewUser();
            }
        } catch (BadCredentials e) {
            // a missing response is handled as a failure below
        }
        if (response != null && response.getCode() == 200) {
            result = true;
            this.result = response.getBody();
        }
        return result;
    }

    public String getResult() {
        return result;
    }

    public boolean isNewUser() {
        return isNewUser;
    }
}
