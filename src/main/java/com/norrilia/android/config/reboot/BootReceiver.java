package com.norrilia.android.config.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a reboot, hands the work of restoring reminders, the push token and the widgets to
 * BootService.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BootService.enqueueWork(context, intent);
        }
    }
}
