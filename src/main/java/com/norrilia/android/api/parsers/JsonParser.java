package com.norrilia.android.api.parsers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the JSON parsers, with the helpers they share.
 */
public abstract class JsonParser {

    /**
     * The value under key as text, or null when the key is missing or JSON null. An array of ids
     * gives them comma-separated ("m1,m2"); an empty array gives null.
     */
    protected String getJsonOptString(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return null;
        Object value = object.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() == 0) return null;
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) joined.append(',');
                joined.append(array.optString(i));
            }
            return joined.toString();
        }
        return String.valueOf(value);
    }
}
