/*
 * Builds a queued command that carries a device's new push token for a subscriber and, when run,
 * sends it to the users API. The first constructor fills ext with the subscriber id, the "android"
 * delivery type and the token. The second rebuilds a stored command from its saved ext, so execute
 * reads only ext and behaves the same either way.
 */
package com.norrilia.android.api.commands.user;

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

/**
 * Queued command that gives the server a new push token for this device's subscriber, with a PUT
 * on users/delivery. The delivery parameters have the same names as those of Full.
 */
public class UpdateDelivery extends Command {
    public static final String CommandClass = "User.UpdateDelivery";
    private static final String METHOD = "delivery";
    private static final String SUBSCRIBER_ID = "subscriberId";

    public UpdateDelivery(String subscriberId, String gcmToken) {
        super(CommandClass);
        ext.put(SUBSCRIBER_ID, subscriberId);
        ext.put(Full.XDeliveryType, "android");
        ext.put(Full.XDeliveryExtra, gcmToken);
    }

    public UpdateDelivery(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdDate, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        API api = new API(context);
        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);
        // Each value goes through Command's getRemovedNull before it is sent, and a key missing
        // from a restored ext reads as null here.
        parameters.put(SUBSCRIBER_ID, getRemovedNull(ext.get(SUBSCRIBER_ID)));
        parameters.put(Full.XDeliveryType, getRemovedNull(ext.get(Full.XDeliveryType)));
        parameters.put(Full.XDeliveryExtra, getRemovedNull(ext.get(Full.XDeliveryExtra)));
        APIResponse response = api.call("users", METHOD, parameters, HttpMethods.PUT);
        // Only HTTP 200 counts as success; a null response or any other status, even another 2xx
        // code, returns false.
        return response != null && response.getCode() == 200;
    }
}
