/*
 * Fetches the full user data from users/full with GET and keeps the body of a 200 reply for
 * getResult. The constructor records a delivery type of "android" and the given push token in ext.
 * execute sends both, plus a sender id read from the app's string resource gcm_sender_id at call
 * time.
 */
package com.norrilia.android.api.commands.user;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.base.R;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Full extends Command {
    public static final String CommandClass = "User.full";
    static final String XDeliveryType = "x-delivery-type";
    static final String XDeliveryExtra = "x-delivery-extra";
    static final String SENDERID = "sender-id";
    private static final String METHOD = "full";
    private String result;

    public Full(String gcmToken) {
        super(CommandClass);
        ext.put(XDeliveryType, "android");
        ext.put(XDeliveryExtra, gcmToken);
    }

    public Full(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdDate, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        boolean result = true;
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(XDeliveryType, ext.get(XDeliveryType));
        parameters.put(XDeliveryExtra, ext.get(XDeliveryExtra));
        // The sender id is not stored in ext, so a rebuilt command sends the value found in the
        // current resources.
        parameters.put(SENDERID, context.getString(R.string.gcm_sender_id));
        // This call passes an extra argument, 15000, that the other commands here leave out.
        APIResponse response = api.call("users", METHOD, parameters, HttpMethods.GET, 15000);
        if (response != null && response.getCode() == 200) {
            this.result = response.getBody();
        } else {
            result = false;
        }
        return result;
    }

    public String getResult() {
        return result;
    }
}
