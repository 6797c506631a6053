/*
 * Receives the install referrer broadcast and passes the same context and intent to a new
 * CampaignTrackingReceiver. Any exception from that call is logged rather than propagated, so a
 * referrer failure cannot escape this receiver.
 */
package com.norrilia.android.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * Forwards the install referrer broadcast to Google Analytics.
 */
public class ManyInstallTrackersReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {
            final CampaignTrackingReceiver gaReferrerTracking = new CampaignTrackingReceiver();
            gaReferrerTracking.onReceive(context, intent);
        } catch (Exception e) {
            Log.e("ManyInstallTrackersRcvr", "Google:"  + e.getMessage());
        }
    }
}
