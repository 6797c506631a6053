/*
 * Asks the server to customize a template given by URL instead of by id. execute POSTs the stored
 * url to templates/customize, the same METHOD segment Customize uses but with no id in the path.
 * It keeps the body of a 200 reply for getResult.
 */
package com.norrilia.android.api.commands.template;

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

public class CustomizeByUrl extends Command {
    public static final String CommandClass = "Template.customizeByUrl";
    public static final String METHOD = "customize";
    private static final String URL = "url";
    private String result;

    public CustomizeByUrl(String url) {
        super(CommandClass);
        ext.put(URL, url);
    }


    public CustomizeByUrl(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = true;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);
        // The url travels as a request parameter, not as part of the path.
        parameters.put(URL, ext.get(URL));
        APIResponse response = api.call("templates", METHOD, parameters,
                HttpMethods.POST);
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Null until execute receives a 200 reply; a failed call does not clear an earlier body.
     */
    public String getResult() {
        return result;
    }

}
