/*
 * Signs in through Facebook by sending a Facebook token, Facebook id and client id to the private
 * users/facebookConnect endpoint with GET. execute reports success only for a 200 reply, whose
 * body is kept for getResult; a 406 reply sets isErrorNotConfirmed instead. isNewUser is copied
 * from the response right after the call, so callers can branch on a first sign-in.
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

public class FacebookConnect extends Command {
    public static final String CommandClass = "User.FacebookConnect";
    private static final String FACEBOOK_TOKEN = "facebookToken";
    private static final String FACEBOOK_ID = "facebookId";
    private static final String CLIENT_ID = "clientId";
    /**
     * Holds the reply body; the local boolean of the same name in execute shadows it.
     */
    String result;
    boolean isNewUser = false;
    boolean isErrorNotConfirmed = false;

    public FacebookConnect(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdDate, processed, ext);
    }

    public FacebookConnect(String facebookToken, String facebookId, String clientId) {
        super(CommandClass);
        ext.put(FACEBOOK_TOKEN, facebookToken);
        ext.put(FACEBOOK_ID, facebookId);
        ext.put(CLIENT_ID, clientId);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        // Starts false, so only a 200 reply turns it true; 406, other codes and a caught
        // BadCredentials all return false.
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(FACEBOOK_TOKEN, ext.get(FACEBOOK_TOKEN));
        parameters.put(FACEBOOK_ID, ext.get(FACEBOOK_ID));
        parameters.put(CLIENT_ID, ext.get(CLIENT_ID));
        APIResponse response = null;
        try {
            response = api.callPrivate("users", "facebookConnect", parameters,
                    HttpMethods.GET);
            isNewUser = response.isNewUser();
        } catch (BadCredentials e) {
            // a missing response is handled as a failure below
        }
        // A 406 reply never also yields success, because the 200 check sits in the else branch.
        if (response != null && response.getCode() == 406) {
            isErrorNotConfirmed = true;
        } else {
            if (response != null && response.getCode() == 200) {
                result = true;
                this.result = response.getBody();
            }
        }

        return result;
    }

    public String getResult() {
        return result;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public boolean isErrorNotConfirmed() {
        return isErrorNotConfirmed;
    }
}
