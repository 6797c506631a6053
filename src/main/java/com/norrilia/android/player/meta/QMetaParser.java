/*
 * Turns a JSON text into a QMeta by copying its "success" string and building one MetaValue per
 * entry of the "values" array from that entry's slug, name and color strings. Any failure, such as
 * malformed JSON or a missing key, is logged together with the input and returns null rather than
 * a partly filled object.
 */
package com.norrilia.android.player.meta;

import com.norrilia.android.log.ChecklistLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QMetaParser {

    public static QMeta parse(String qMeta){

        QMeta meta;

        try {
            meta = new QMeta();
            JSONObject jObj = new JSONObject(qMeta);

            meta.success = jObj.getString("success");
            JSONArray jArr = jObj.getJSONArray("values");
            for(int i=0; i<jArr.length(); i++) {
                MetaValue mv = new MetaValue();
                JSONObject m = jArr.getJSONObject(i);
                mv.setSlug(m.getString("slug"));
                mv.setName(m.getString("name"));
                mv.setColor(m.getString("color"));
                meta.values.add(mv);
            }

        } catch(Exception e){
            ChecklistLogger.exception("Could not parse qMeta:"+qMeta+":"+e.getMessage());
            meta=null;
        }

        return meta;

    }
}
