package com.norrilia.android.api.commands.template;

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
 * Fetches several public templates in one private templates/multiple GET, without a token, and
 * keeps the body ({"tasks":[...]}) for getResult.
 */
public class GetMultiple extends Command {
    public static final String CommandClass = "Template.getMultiple";
    private static final String METHOD = "multiple";
    private static final String IDS = "ids";
    private String result;

    /**
     * ids is a comma-separated list of template slugs.
     */
    public GetMultiple(String ids) {
        super(CommandClass);
        ext.put(IDS, ids);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        boolean result = false;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(IDS, ext.get(IDS));
        APIResponse response = null;
        try {
            response = api.callPrivate("templates", METHOD, parameters, HttpMethods.GET);
        } catch (BadCredentials e) {
            // a refused call is a failure
        }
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
