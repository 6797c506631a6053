package com.norrilia.android.api.gcm;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this device's push token for the app's sender id and stores it under GCM_TOKEN. The
 * token is sent with users/full and, when it changes, with UpdateDelivery.
 */
public class ChecklistGCMService {

    private static final String TAG = "ChecklistGCMService";

    private Context context;

    public ChecklistGCMService(Context context) {
        this.context = context;
    }

    /**
     * Blocking; call it off the main thread. Returns null when no token can be had.
     */
    public String getToken() {
        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            token = instanceID.getToken(context.getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Globals.saveString(Globals.GCM_TOKEN, token, context);
        } catch (Exception e) {
            Log.e(TAG, "getToken:" + e.getMessage());
        }
        return token;
    }
}
