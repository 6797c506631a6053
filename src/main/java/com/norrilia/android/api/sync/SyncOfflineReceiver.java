/*
 * Gives a latest sync a later retry: createNextAlarm sets a one-shot alarm 30 seconds ahead, and
 * onReceive starts the sync when that alarm fires. cancelAlarm builds the same PendingIntent, with
 * the same request code and target, so it matches the alarm that was set.
 */
package com.norrilia.android.api.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/*
 * Starts a latest sync when the retry alarm fires.
 */
public class SyncOfflineReceiver extends BroadcastReceiver {
    /**
     * 30 * 1000 = 30,000 ms, the delay before the retry.
     */
    static final long NO_CONNECT_DELAY_MS = 30 * 1000;
    /**
     * The request code shared by createNextAlarm and cancelAlarm.
     */
    static final int alarmID = 1111;

    @Override
    public void onReceive(Context context, android.content.Intent intent) {

        SyncManager.startLatestSyncService(context);
    }

    public static void createNextAlarm(Context context) {
        long time = new Date().getTime() + NO_CONNECT_DELAY_MS;

        Intent alarmIntent = new Intent(context, SyncOfflineReceiver.class);
        PendingIntent alarmPI = PendingIntent.getBroadcast(context, alarmID, alarmIntent, 0);
        AlarmManager m_alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC counts wall-clock time and does not wake the device. Setting an alarm with the same
        // PendingIntent replaces any earlier one, so at most one retry is pending.
        m_alarmMgr.set(AlarmManager.RTC, time, alarmPI);
    }

    public static void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, SyncOfflineReceiver.class);
        PendingIntent alarmPI = PendingIntent.getBroadcast(context, alarmID, alarmIntent, 0);
        AlarmManager m_alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        m_alarmMgr.cancel(alarmPI);
    }

}
