package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.parsers.models.AutoCompleteJSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the private tasks/autocomplete GET for task names that complete the given text. The reply
 * is a JSON array of names, kept parsed for getResult.
 */
public class AutoComplete extends Command
{
    public static final String CommandClass = "Task.AutoComplete";
    private static final String METHOD = "autocomplete";
    private static final String QUERY = "q";

    private List<AutoCompleteJSON> result;

    public AutoComplete(String text)
    {
        super(CommandClass);
        ext.put(QUERY, text);
    }

    @Override
    public boolean execute(Context ctx) throws IOException
    {
        boolean success = false;
        API api = new API(ctx);
        Map<String, String> params = new HashMap<String, String>();
        params.put(QUERY, ext.get(QUERY));
        APIResponse response = null;
        try
        {
            response = api.callPrivate("tasks", METHOD, params, HttpMethods.GET);
        } catch (BadCredentials e) { }
        if (response != null && response.getCode() == 200)
        {
            ObjectMapper mapper = new ObjectMapper();
            // A body that is not a list of names is a failure, not an exception.
            try
            {
                result = mapper.readValue(response.getBody(), new TypeReference<List<AutoCompleteJSON>>() { });
                success = true;
            } catch (IOException e) { }
        }
        return success;
    }

    /**
     * Null until execute has read a reply.
     */
    public List<AutoCompleteJSON> getResult()
    {
        return result;
    }
}
