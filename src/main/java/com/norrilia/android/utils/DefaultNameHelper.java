package com.norrilia.android.utils;

import java.util.Date;

public class DefaultNameHelper {

    //appends the current date, separated by " - "
    public static String generateDefaultName(String name){
        // "Trip" becomes "Trip - " followed by the current date in defaultDateFormat.
        String date = StringUtils.defaultDateFormat.format(new Date());
        return name + " - " + date;
    }

}
