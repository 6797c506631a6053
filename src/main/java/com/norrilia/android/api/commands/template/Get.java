/*
 * Wraps the template fetch as a Command whose slug sits in ext; execute calls API.callPrivate,
 * turns a refused call into false, and copies the body into the result field only on a 200.
 */
package com.norrilia.android.api.commands.template;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fetches one public template, by its slug, with the private templates/{slug} GET, and keeps the
 * template tree for getResult.
 */
public class Get extends Command {
    public static final String CommandClass = "Template.get";
    private static final String SLUG = "slug";
    private String result;

    public Get(String slug) {
        super(CommandClass);
        ext.put(SLUG, slug);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        // This local flag shadows the field; the body goes into this.result below.
        boolean result = false;
        API api = new API(context);
        APIResponse response = null;
        try {
            response = api.callPrivate("templates", ext.get(SLUG), new HashMap<String, String>(),
                    HttpMethods.GET);
        } catch (BadCredentials e) {
            // a refused call is a failure
        }
        // Any other code leaves the field as it was, so getResult stays null after a first failed
        // run.
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
            result = true;
        }
        return result;
    }

    public String getResult() {
        return result;
    }
}
