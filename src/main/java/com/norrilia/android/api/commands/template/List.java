/*
 * Stores the locale, query, page and page size as strings in ext. execute then sends every ext
 * entry as a request parameter. For example, page 2 with perPage 20 goes out as page=2 and
 * perPage=20. A refused call is turned into false, while an IOException leaves execute. The body
 * is kept only on a 200.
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
import java.util.Map;

/**
 * Searches the public templates with the private templates/list GET, one page at a time, and
 * keeps the body ({"templates":[...]}) for getResult.
 */
public class List extends Command {
    public static final String CommandClass = "Template.list";
    private static final String METHOD = "list";
    private static final String LOCALE = "locale";
    private static final String QUERY = "q";
    private static final String PAGE = "page";
    private static final String PER_PAGE = "perPage";
    private String result;

    /**
     * page and perPage are turned into text, e.g. 3 becomes "3", because ext holds only strings.
     */
    public List(String locale, String query, int page, int perPage) {
        super(CommandClass);
        ext.put(LOCALE, locale);
        ext.put(QUERY, query);
        ext.put(PAGE, Integer.toString(page));
        ext.put(PER_PAGE, Integer.toString(perPage));
    }

    @Override
    public boolean execute(Context context) throws IOException {
        // This local shadows the field, so the body is stored through this.result.
        boolean result = false;
        API api = new API(context);
        // A copy, so the map handed to callPrivate is not ext itself.
        Map<String, String> parameters = new HashMap<String, String>(ext);
        APIResponse response = null;
        try {
            response = api.callPrivate("templates", METHOD, parameters, HttpMethods.GET);
        } catch (BadCredentials e) {
            // a refused call is a failure
        }
        if (response != null && response.getCode() == 200) {
            // On any other reply the field keeps its earlier value, which is null on a new
            // command.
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
