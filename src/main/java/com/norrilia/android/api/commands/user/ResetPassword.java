/*
 * Puts the email into ext under username and sends it with the private users/resetPassword POST. A
 * refused call is caught and gives false, while an IOException leaves execute. The reply body is
 * not kept.
 */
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
 * Asks the server, through the private users/resetPassword POST, to send a password reset to an
 * email. Only a 200 counts as success.
 */
public class ResetPassword extends Command {
    public static final String CommandClass = "User.resetPassword";
    private static final String METHOD = "resetPassword";
    private static final String USERNAME = "username";

    public ResetPassword(String email) {
        super(CommandClass);
        ext.put(USERNAME, email);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        // The email goes out under the key username.
        parameters.put(USERNAME, ext.get(USERNAME));
        APIResponse response = null;
        try {
            response = api.callPrivate("users", METHOD, parameters, HttpMethods.POST);
        } catch (BadCredentials e) {
            // a refused call is a failure
        }
        if (response != null && response.getCode() == 200) {
            // The body is ignored; only the status code decides.
            result = true;
        }
        return result;
    }
}
