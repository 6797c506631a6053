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
 * Asks the private users/exists GET whether an account exists for an email. The body, "true" or
 * "false", is kept for getResult.
 */
public class Exists extends Command {
    public static final String CommandClass = "User.exists";
    private static final String METHOD = "exists";
    private static final String USERNAME = "username";
    private String result;

    public Exists(String email) {
        super(CommandClass);
        ext.put(USERNAME, email);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(USERNAME, ext.get(USERNAME));
        APIResponse response = api.callPrivate("users", METHOD, parameters, HttpMethods.GET);
        if (response != null && response.getCode() == 200 && response.getBody() != null) {
            this.result = response.getBody().trim();
            result = true;
        }
        return result;
    }

    /**
     * "true" when the account exists, "false" when not; null until execute gets a 200 response.
     */
    public String getResult() {
        return result;
    }
}
