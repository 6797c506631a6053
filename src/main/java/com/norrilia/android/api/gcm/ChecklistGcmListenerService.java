package com.norrilia.android.api.gcm;

import android.os.Bundle;

import com.norrilia.android.api.sync.SyncManager;
import com.google.android.gms.gcm.GcmListenerService;

public class ChecklistGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The bundle and sender are never read; every push message only starts the latest-sync
        // service.
        SyncManager.startLatestSyncService(this);

    }

}
