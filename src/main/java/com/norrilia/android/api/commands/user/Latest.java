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
 * Fetches the changes after the given epoch with a GET on users/latest and keeps the body (a
 * ChangesJSON) for getResult.
 */
public class Latest extends Command {
    public static final String CommandClass = "User.latest";
    private static final String METHOD = "latest";
    private static final String EPOCH = "epoch";
    private String result;

    /**
     * lastChange is the epoch of the last applied change, -1 when nothing was synced yet.
     */
    public Latest(Long lastChange) {
        super(CommandClass);
        ext.put(EPOCH, String.valueOf(lastChange == null ? -1L : lastChange));
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(EPOCH, ext.get(EPOCH));
        APIResponse response = api.call("users", METHOD, parameters, HttpMethods.GET);
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
            result = true;
        }
        return result;
    }

    /**
     * Null until execute gets a 200 response.
     */
    public String getResult() {
        return result;
    }
}
