package com.norrilia.android.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a stored command's ext JSON back into its map of strings.
 */
public class MapJsonConverter {

    /**
     * JSON null becomes a null value; every other value becomes its text.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value == JSONObject.NULL ? null : String.valueOf(value));
        }
        return map;
    }
}
