package com.norrilia.android.player.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed qMeta of a choice question, as QMetaParser reads it from
 * {"success":"...","values":[{"slug":"...","name":"...","color":"#RRGGBB"}]}.
 */
public class QMeta {

    String success;
    List<MetaValue> values = new ArrayList<MetaValue>();

    public List<MetaValue> getValues() {
        return values;
    }
}
