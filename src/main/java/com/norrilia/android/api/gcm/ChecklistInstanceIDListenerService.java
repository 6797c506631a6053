/*
 * Handles a refreshed instance ID token. It asks ChecklistGCMService for the current token and
 * reads the stored subscriber ID. When both are present, it queues an UpdateDelivery command on a
 * new SyncManager so the server receives the new token. When either is null, it only logs an error
 * and sends nothing.
 */
package com.norrilia.android.api.gcm;

import android.util.Log;

import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.UpdateDelivery;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.globals.Globals;
import com.google.android.gms.iid.InstanceIDListenerService;

public class ChecklistInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "CLInstanceIDLstService";

    @Override
    public void onTokenRefresh() {
        ChecklistGCMService gcmService = new ChecklistGCMService(this);
        String gcmToken = gcmService.getToken();
        if (gcmToken == null){
            Log.e(TAG, "onTokenRefresh:got an empty gcmToken id");
        } else {
            // A null default is passed, so a subscriber ID that was never stored takes the null
            // branch below.
            String subscriberId = Globals.getString("SUBSCRIBER_ID", null, this);
            if (subscriberId == null){
                Log.e(TAG, "onTokenRefresh:got an empty subscriber id");
            } else {
                // notify server about the new token
                Command cmd = new UpdateDelivery(subscriberId, gcmToken);
                SyncManager syncManager = new SyncManager(this);
                syncManager.add(cmd);
            }
        }
    }
}
