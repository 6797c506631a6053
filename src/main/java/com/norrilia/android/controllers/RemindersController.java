/*
 * Schedules task and daily reminders as AlarmManager broadcasts and turns the broadcasts it
 * receives into notifications. Callers arm alarms through createDueDateAlarm, createRepeatAlarm or
 * setDailyReminderAlarm. Each computes the next moment from the task's due date, repeat type and
 * reminderWhen field, or from the stored default time, and hands it to createAlarm or
 * createFluidAlarm, which pack type, task id, alarm id and time into an ACTION_NAME intent.
 * onReceive reads those extras back, posts a notification and re-arms the next alarm, so the
 * schedule carries on from each firing. Request codes are the shared keys: the task id for due
 * dates, Integer.MAX_VALUE minus the task id for repeats, and DAILY_ALARM_ID for the daily
 * reminder.
 */
package com.norrilia.android.controllers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Only the notification builders are instance methods; all scheduling is static, so callers need
 * nothing more than a Context.
 */
public class RemindersController extends BroadcastReceiver {

    /**
     * The alarm intents built below carry this action, and onReceive acts on no other one.
     * cancelAlarm must use it too, or its PendingIntent would not match the scheduled one.
     */
    static final String ACTION_NAME = "com.norrilia.android.RemindersController";
    /**
     * Serves both as the request code of the daily reminder alarm and as its notification id, so
     * each new daily notification replaces the previous one.
     */
    static final int DAILY_ALARM_ID = 99999;

    // Keys for alarm actions and data
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_TASK_ID = "taskId";
    static final String EXTRA_ALARM_ID = "alarmId";
    static final String EXTRA_TIME = "time";
    /**
     * Sentinel returned when the time extra is absent; showNotification leaves the timestamp alone
     * when it sees this value.
     */
    static final long INVALID_LONG = -1L;

    /**
     * Sentinel for absent int extras; createAlarm and createFluidAlarm turn a type equal to it
     * into TYPE_DUE_DATE.
     */
    static final int INVALID_INT = -1;

    /**
     * Stored in the EXTRA_TYPE extra. onReceive branches only on TYPE_DAILY_REPEAT, so due-date
     * and repeat alarms share the task path.
     */
    static final int TYPE_DUE_DATE = 1;

    static final int TYPE_REPEAT = 2;

    static final int TYPE_DAILY_REPEAT = 3;

    /**
     * createRepeatAlarm compares these with the task's reminder type. REPEAT_NONE_KEY has no
     * branch there, so a task of that type reaches the logging case.
     */
    public static final String REPEAT_NONE_KEY = "none";
    public static final String REPEAT_DAILY_KEY = "daily";
    public static final String REPEAT_WEEKLY_KEY = "weekly";
    public static final String REPEAT_MONTHLY_KEY = "monthly";
    public static final String REPEAT_ANNUALLY_KEY = "annually";

    public static final String QUICK_HOUR = "hour";
    public static final String QUICK_WEEK = "week";
    public static final String QUICK_TOMORROW = "tomorrow";
    public static final String QUICK_CLEAR = "clear";

    final int REPEAT_NONE = 1;

    /**
     * Handles a fired alarm: the daily type posts the general reminder, and any other type posts a
     * notification for one task.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with another action, or with no extras, are dropped without effect.
        if (ACTION_NAME.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                int type = extras.getInt(EXTRA_TYPE, INVALID_INT);
                // The daily reminder notifies and then schedules tomorrow's, because each alarm
                // set here fires only once.
                if (type == TYPE_DAILY_REPEAT) {

                    showDailyReminderNotification(context);

                    // Create the alarm
                    createDailyReminder(context);


                } else {

                    // alarmId becomes the notification id in showNotification, and displayTime
                    // becomes the time it shows.
                    int alarmId = extras.getInt(EXTRA_ALARM_ID, INVALID_INT);
                    int taskId = extras.getInt(EXTRA_TASK_ID, INVALID_INT);
                    long displayTime = extras.getLong(EXTRA_TIME, INVALID_LONG);

                    if (AppConfig.isDebug()) Log.d("RemindersController", ".onReceive:Type: " + type + ":taskId" + taskId);

                    // Handling goes on when at least one of the three extras was present.
                    if ((alarmId != INVALID_INT) || (taskId != INVALID_INT) || (type != INVALID_INT)) {

                        // get the task details
                        final TaskController taskController = new TaskController(context);
                        // A null result ends handling, with no notification and no new alarm.
                        Task task = taskController.getTasksList(taskId);
                        if (task != null) {

                            // Only show a notification for not ticked tasks
                            try {
                                // Status 0 counts as not ticked. Any other status returns before
                                // notifying or re-arming, so ticking a task ends its chain of
                                // alarms.
                                int status = task.getStatus();
                                if (status != 0) {
                                    return;
                                }
                            } catch (Exception e) {
                                // If reading the status throws, control falls through and the task
                                // is still notified and re-armed.
                                e.printStackTrace();
                            }

                            // Show the notification
                            showNotification(context, task, alarmId, displayTime);

                            // Reschedule the next one
                            createDueDateAlarm(context, task);

                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the same extras as createAlarm but uses plain set on the non-waking RTC clock. The
     * system may defer such an alarm and delivers it only while the device is awake. Only the
     * daily reminder goes through here.
     */
    public static void createFluidAlarm(Context context, int type, int taskId, int alarmId, long time) {

        if (type == INVALID_INT) {
            type = TYPE_DUE_DATE;
        }

        if (AppConfig.isDebug()) Log.d("RemindersController", ".createAlarm:Creating alarm Type: " + type);

        Intent alarmIntent = new Intent(ACTION_NAME);
        alarmIntent.putExtra(EXTRA_TASK_ID, taskId);
        alarmIntent.putExtra(EXTRA_ALARM_ID, alarmId);
        alarmIntent.putExtra(EXTRA_TYPE, type);
        alarmIntent.putExtra(EXTRA_TIME, time);

        // The request code alarmId keys the PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
        // new extras. Setting an alarm with a matching PendingIntent replaces the earlier one, so
        // at most one alarm per id is pending.
        PendingIntent alarmPI = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, time, alarmPI);

    }
    /**
     * Wakes the device at time using the most exact call the running API level offers. Due-date
     * and repeat alarms are armed here.
     */
    public static void createAlarm(Context context, int type, int taskId, int alarmId, long time) {

        if (type == INVALID_INT) {
            type = TYPE_DUE_DATE;
        }

        if (AppConfig.isDebug()) Log.d("RemindersController", ".createAlarm:Creating alarm Type: " + type);

        Intent alarmIntent = new Intent(ACTION_NAME);
        alarmIntent.putExtra(EXTRA_TASK_ID, taskId);
        alarmIntent.putExtra(EXTRA_ALARM_ID, alarmId);
        alarmIntent.putExtra(EXTRA_TYPE, type);
        alarmIntent.putExtra(EXTRA_TIME, time);

        PendingIntent alarmPI = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Allow support for doze
        if (Build.VERSION.SDK_INT >= 23){
            // Under Doze only the AllowWhileIdle variant can fire.
            m_alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmPI);
        } else if (Build.VERSION.SDK_INT >= 19) {
            // From API 19 plain set may be batched, so setExact keeps the time. Before 19 plain
            // set already fired on time, which is why the last branch needs nothing more.
            m_alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, alarmPI);
        } else {
            m_alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmPI);
        }

    }

    /**
     * Builds a PendingIntent with the same action and request code but no extras. Intent matching
     * ignores extras, so this still finds the alarm that createAlarm or createFluidAlarm set for
     * alarmId.
     */
    public static void cancelAlarm(Context context, int alarmId) {

        Intent alarmIntent = new Intent(ACTION_NAME);
        PendingIntent alarmPI = PendingIntent.getBroadcast(context, alarmId, alarmIntent, 0);

        AlarmManager m_alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        m_alarmMgr.cancel(alarmPI);

    }


    /**
     * Arms the next alarm for a task. If the due date and time lie ahead, it sets an exact alarm
     * at that moment; otherwise it arms whatever the repeat schedule gives. A null task does
     * nothing.
     */
    public static void createDueDateAlarm(Context context, Task task) {

        if ( task != null) {

            String date = task.getDueDate();
            if ( (date != null) &&
                    (date.trim().length() != 0) ) {

                String time = task.getDueDateTime();
                // A due date with no time takes the default notification time, which is saved to
                // the task before anything is scheduled. If that save fails, no alarm is set.
                if ( (time == null) || (time.trim().length() == 0)) {
                    time = getDefaultNotificationTime(context);
                    task.setDueDateTime(time);
                    TaskController mTaskController = new TaskController(context);
                    boolean dueDateUpdated = mTaskController.updateDueDate(task, date, time);
                    if (!dueDateUpdated) {
                        return;
                    }
                }

                // Parses the due date and time
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Both patterns use Locale.US, so the stored digits parse under any device locale.
                // Text that doesn't fit the patterns throws ParseException, and the catch below
                // only logs it.
                SimpleDateFormat timeParser = new SimpleDateFormat("HH:mm", Locale.US);

                try {
                    Date dueDate = dateParser.parse(date);
                    Calendar dueDateCalendar = Calendar.getInstance();
                    dueDateCalendar.setTime(dueDate);

                    // Only the hour and minute of this parsed value are read below.
                    Date dueTime = timeParser.parse(time);
                    Calendar dueTimeCalendar  = Calendar.getInstance();
                    dueTimeCalendar.setTime(dueTime);

                    // Year, month and day come from the due date, hour and minute from the time.
                    // For example, a time of "18:30" gives that day at 18:30:00.
                    Calendar c  = Calendar.getInstance();
                    c.set(Calendar.YEAR, dueDateCalendar.get(Calendar.YEAR));
                    c.set(Calendar.MONTH, dueDateCalendar.get(Calendar.MONTH));
                    c.set(Calendar.DAY_OF_MONTH, dueDateCalendar.get(Calendar.DAY_OF_MONTH));
                    c.set(Calendar.HOUR_OF_DAY, dueTimeCalendar.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, dueTimeCalendar.get(Calendar.MINUTE));
                    c.set(Calendar.SECOND,0);

                    // Once the due moment is no longer ahead, control goes to createRepeatAlarm,
                    // which schedules from the repeat settings alone.
                    if ( c.getTime().after(new Date())) {

                        // Create one for due date
                        createAlarm(context, INVALID_INT, (int)task.getId(), (int)task.getId(), c.getTimeInMillis());

                    } else {

                        // If the date is expired, setup a new one
                        createRepeatAlarm(context, task);


                    }
                } catch (Exception e) {
                    ChecklistLogger.exception("RemindersController.createDueDateAlarm:" + date + ":" + e.getMessage());
                }
            } else {
                // With no due date, a repeat is armed from its own schedule.
                createRepeatAlarm(context, task);
            }
        }
    }

    /**
     * Dispatches on the reminder type string. Each helper computes the next occurrence and arms it
     * under Integer.MAX_VALUE minus the task id, which keeps it apart from the due-date alarm
     * keyed by the plain id. A null task or an empty type does nothing.
     */
    public static void createRepeatAlarm(Context context, Task task) {

        if ( (task != null) &&
                (!StringUtils.isEmpty(task.getReminderType())) ) {

            if (REPEAT_DAILY_KEY.equals(task.getReminderType())) {

                createDailyAlarm(context, task);

            } else if (REPEAT_WEEKLY_KEY.equals(task.getReminderType())) {

                createWeeklyAlarm(context, task);

            } else if (REPEAT_MONTHLY_KEY.equals(task.getReminderType())) {

                createMonthlyAlarm(context, task);

            } else if (REPEAT_ANNUALLY_KEY.equals(task.getReminderType())) {

                createAnnuallyAlarm(context, task);

            } else {
                // Any type outside the four keys, REPEAT_NONE_KEY included, is logged and no alarm
                // is set.
                ChecklistLogger.exception("RemindersController.createRepeatAlarm:invalid type:" + task.getReminderType() + ":" + task.toString());
            }
        }
    }

    /**
     * Takes the task's due time when one is set and the default notification time otherwise, then
     * arms the next moment at that time of day.
     */
    private static void createDailyAlarm(Context context, Task task) {

        String time = RemindersController.getDefaultNotificationTime(context);

        if ( (task != null) &&
                (task.getDueDateTime() != null) &&
                (task.getDueDateTime().trim().length() > 0) ) {

            time = task.getDueDateTime();
        }

        if (AppConfig.isDebug()) Log.d("daily: creating alarm", "Time: " + time);

        if (time != null) {

            // A time without exactly one colon is skipped with no log. Non-numeric parts throw
            // NumberFormatException, which the catch logs.
            String[] timeArray = time.split(":");
            if (timeArray.length == 2) {

                try {

                    int hour = Integer.parseInt(timeArray[0]);
                    int minute = Integer.parseInt(timeArray[1]);

                    if (AppConfig.isDebug()) Log.d("daily: creating alarm", "Hour: " + hour + ":Minute: " + minute);

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);

                    if (AppConfig.isDebug()) {
                        Log.d("daily: creating alarm", "Calendar Time: " + cal.getTime().toString());
                        Log.d("daily: creating alarm", "System Time: " + new Date().toString());
                    }

                    // A slot that has already passed today moves one day on. At 10:00 with a time
                    // of 09:00, the alarm lands tomorrow at 09:00.
                    if (cal.getTime().before(new Date())) {
                        cal.add(Calendar.DATE, 1);
                    }

                    if (AppConfig.isDebug()) Log.d("daily: creating alarm", "At: " + cal.getTime().toString());

                    // Worked number: task id 42 gives request code 2147483605, that is
                    // Integer.MAX_VALUE minus 42.
                    RemindersController.createAlarm(context, TYPE_REPEAT, (int) task.getId(), Integer.MAX_VALUE - (int) task.getId(), cal.getTimeInMillis());

                } catch (Exception e) {
                    ChecklistLogger.exception("RemindersController.createDailyAlarm:" + task.getReminderType() + ":" + task.getReminderWhen() + ":" + e.getMessage());
                }
            }
        }
    }

    /**
     * reminderWhen holds comma-separated Calendar.DAY_OF_WEEK numbers, from 1 for Sunday to 7 for
     * Saturday. The alarm goes to the next listed weekday at the task's time.
     */
    private static void createWeeklyAlarm(Context context, Task task) {

        // Read the days
        String days = task.getReminderWhen();

        if (AppConfig.isDebug()) Log.d("weekly:creating alarm", "Days: " + days);

        if ( (days == null) ||
                (days.trim().length() == 0) ) {
            return;
        }

        // A field made only of commas, such as ",", splits into zero parts and returns here.
        String[] split = days.split(",");
        if (split.length == 0) {
            return;
        }

        // Read the time
        String time = RemindersController.getDefaultNotificationTime(context);

        if ( (task != null) &&
                (task.getDueDateTime() != null) &&
                (task.getDueDateTime().trim().length() > 0) ) {

            time = task.getDueDateTime();
        }

        if (AppConfig.isDebug()) Log.d("weekly: creating alarm", "Time: " + time);

        if (time != null) {

            String[] timeArray = time.split(":");
            if (timeArray.length == 2) {

                try {

                    int hour = Integer.parseInt(timeArray[0]);
                    int minute = Integer.parseInt(timeArray[1]);

                    if (AppConfig.isDebug()) Log.d("weekly: creating alarm", "Hour: " + hour + ":Minute: " + minute);

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);

                    if (AppConfig.isDebug()) {
                        Log.d("weekly: creating alarm", "Calendar Time: " + cal.getTime().toString());
                        Log.d("weekly: creating alarm", "System Time: " + new Date().toString());
                    }

                    // Iterate over the days to find the alarm for the next occurance
                    for (int i = 0; i < 7; i++) {

                        if (AppConfig.isDebug()) {
                            Log.d("weekly: creating alarm", "Calendar Time: " + cal.getTime().toString());
                            Log.d("weekly: creating alarm", "System Time: " + new Date().toString());
                        }

                        if ( (isInAlarmDays(split, cal.get(Calendar.DAY_OF_WEEK))) &&
                                (cal.getTime().after(new Date()))) {
                            // An alarm is set
                            break;

                        } else {
                            cal.add(Calendar.DATE, 1);
                        }
                    }

                    if (AppConfig.isDebug()) Log.d("creating alarm", "At: " + cal.getTime().toString());

                    // Uses the same repeat request code as the other repeat types, so arming any
                    // repeat replaces this task's pending one.
                    RemindersController.createAlarm(context, TYPE_REPEAT, (int) task.getId(), Integer.MAX_VALUE - (int) task.getId(), cal.getTimeInMillis());

                } catch (Exception e) {
                    ChecklistLogger.exception("RemindersController.createWeeklyAlarm:" + task.getReminderType() + ":" + task.getReminderWhen() + ":" + e.getMessage());
                }
            }
        }

    }

    /**
     * Compares each entry exactly with the decimal string of day, without trimming, so "2" matches
     * Monday but " 2" does not. An empty array gives false.
     */
    public static boolean isInAlarmDays(String[] days, int day) {

        if (AppConfig.isDebug()) Log.d("Checking day", "Checking: " + day);

        boolean ret = false;

        for (String d : days) {
            if ( d.equals(String.valueOf(day))) {
                ret = true;
                break;
            }
        }

        return ret;

    }

    /**
     * reminderWhen holds one day of the month as a plain integer. Unparseable text leaves -1, and
     * that value, like anything outside 1 to 31, returns with no alarm.
     */
    private static void createMonthlyAlarm(Context context, Task task) {

        // Read the when
        String days = task.getReminderWhen();

        if (AppConfig.isDebug()) Log.d("monthly: creating alarm", "Day: " + days);

        if ( (days == null) ||
                (days.trim().length() == 0) ) {
            return;
        }

        int day = -1;

        // Converts day into an integer
        try {
            day = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if ( (day == -1) ||
                (day < 1) ||
                (day > 31)) {

            return;
        }

        // Read the time
        String time = RemindersController.getDefaultNotificationTime(context);

        if ( (task != null) &&
                (task.getDueDateTime() != null) &&
                (task.getDueDateTime().trim().length() > 0) ) {

            time = task.getDueDateTime();
        }

        if (AppConfig.isDebug()) Log.d("monthly: creating alarm", "Time: " + time);

        if (time != null) {

            String[] timeArray = time.split(":");
            if (timeArray.length == 2) {

                try {

                    int hour = Integer.parseInt(timeArray[0]);
                    int minute = Integer.parseInt(timeArray[1]);

                    if (AppConfig.isDebug()) Log.d("monthly: creating alarm", "Hour: " + hour + ":Minute: " + minute);

                    Calendar cal = Calendar.getInstance();
                    // A day past the month's end is taken as its last day, so 31 in a 30-day
                    // month lands on the 30th.
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);

                    if (AppConfig.isDebug()) {
                        Log.d("monthly: creating alarm", "Calendar Time: " + cal.getTime().toString());
                        Log.d("monthly: creating alarm", "System Time: " + new Date().toString());
                    }

                    // Steps one month at a time until the moment is ahead, each time back on the
                    // given day or the last day of a shorter month.
                    while (cal.getTime().before(new Date())) {
                        cal.add(Calendar.MONTH, 1);
                        // Clamping again after each step restores the wanted day. With day 31, a
                        // 30-day month gives the 30th; adding a month keeps the 30th, and this
                        // line moves it back to the 31st when the new month has 31 days.
                        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                    if (AppConfig.isDebug()) Log.d("monthly: creating alarm", "At: " + cal.getTime().toString());

                    RemindersController.createAlarm(context, TYPE_REPEAT, (int) task.getId(), Integer.MAX_VALUE - (int) task.getId(), cal.getTimeInMillis());

                } catch (Exception e) {
                    ChecklistLogger.exception("RemindersController.createMonthlyAlarm:" + task.getReminderType() + ":" + task.getReminderWhen() + ":" + e.getMessage());
                }
            }
        }
    }

    /**
     * reminderWhen is "day-month" with the day first, and the alarm goes to that date at the
     * task's time in this year or the next.
     */
    public static void createAnnuallyAlarm(Context context, Task task) {

        // Read the days
        String days = task.getReminderWhen();

        if (AppConfig.isDebug()) Log.d("ReminderController", "createAnnuallyAlarm:When:" + days);

        if ( (days == null) ||
                (days.trim().length() == 0) ) {
            return;
        }

        String[] split = days.split("-");
        // These parses sit outside the try, so text with no second part, or with non-numeric
        // parts, throws to the caller. For "25-12" they give day 25 and month 12.
        int day = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);

        // Read the time
        String time = RemindersController.getDefaultNotificationTime(context);

        if ( (task != null) &&
                (task.getDueDateTime() != null) &&
                (task.getDueDateTime().trim().length() > 0) ) {

            time = task.getDueDateTime();
        }

        if (AppConfig.isDebug()) Log.d("annual: creating alarm", "Time: " + time);

        if (time != null) {

            String[] timeArray = time.split(":");
            if (timeArray.length == 2) {

                try {

                    int hour = Integer.parseInt(timeArray[0]);
                    int minute = Integer.parseInt(timeArray[1]);

                    if (AppConfig.isDebug()) Log.d("annual: creating alarm", "Hour: " + hour + ":Minute: " + minute);

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    // Calendar counts months from 0, so month 12 becomes 11.
                    cal.set(Calendar.MONTH, month - 1);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);

                    if (AppConfig.isDebug()) {
                        Log.d("annual: creating alarm", "Calendar Time: " + cal.getTime().toString());
                        Log.d("annual: creating alarm", "System Time: " + new Date().toString());
                    }

                    // An occurrence that is already past in the current year moves one year on.
                    boolean isDue = cal.getTime().before(new Date());
                    if (isDue) {

                        // Set to next year
                        cal.add(Calendar.YEAR, 1);
                    }

                    if (AppConfig.isDebug()) Log.d("RemindersController", "createAnnuallyAlarm:creating alarm at: " + cal.getTime().toString());

                    RemindersController.createAlarm(context, TYPE_REPEAT, (int) task.getId(), Integer.MAX_VALUE - (int) task.getId(), cal.getTimeInMillis());

                } catch (Exception e) {
                    ChecklistLogger.exception("RemindersController.createDailyAlarm:" + task.getReminderType() + ":" + task.getReminderWhen() + ":" + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks up the time in three steps: the value stored as "dailyremindertime", then the app
     * config's "default-notification-time" when that is null, then "09:00". The result is an
     * "HH:mm" string and never null.
     */
    public static String getDefaultNotificationTime(Context mContext) {

        String time = Globals.getString("dailyremindertime", null, mContext);
        if (time == null) {

            // Get default from app config
            AppConfig config = AppConfigManager.getAppConfig(mContext);
            if (config != null) {
                time = config.getSettings().get("default-notification-time");
            }
        }

        if (time == null) {
            time = "09:00";
        }

        return time;

    }

    /**
     * Fills notification_due with the task name through String.format. The tap intent's request
     * code is the current time cast to int, which keeps it apart from earlier notifications'
     * PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite their extras.
     */
    public void showNotification(Context context, Task task, int alarmId, long displayTime) {

        String message = context.getResources().getString(R.string.notification_due);
        message = String.format(message, task.getName());

        if (AppConfig.isDebug()) Log.d("RemindersController", "showNotification:" + task.toString());

        // Create an intent to open the app
        Intent toLaunch = new Intent(context, Main.class);
        // Main receives the task id under EXTRA_DESTINATION.
        toLaunch.putExtra("EXTRA_DESTINATION", task.getId());

        // Get a unique request ID using the current timestamp
        int requestID = (int) System.currentTimeMillis();

        // Pending intent triggered by this notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create a notification builder with tap and remove actions
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{500, 1000})
                .setDefaults(Notification.DEFAULT_ALL);

        // Add when and show if available
        if (displayTime != INVALID_LONG) {
            // When the alarm carried its scheduled time, the notification shows that time rather
            // than the posting time.
            mBuilder.setWhen(displayTime).setShowWhen(true);
        }

        //Send the notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With alarmId as the notification id, a later firing of the same alarm replaces its
        // earlier notification. A task's due-date and repeat alarms have different ids, so they
        // post separate notifications.
        mNotificationManager.notify(alarmId, mBuilder.build());
    }

    /**
     * API 21 and later get icon_notification; older versions get the app icon.
     */
    private int getNotificationIcon() {

        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.icon_notification : R.drawable.icon_app;
    }

    /**
     * Same choice as getNotificationIcon, made for the Settings action button.
     */
    private int getNotificationSettingsIcon() {

        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_settings_black_24dp : R.drawable.icon_app;
    }

    /**
     * Posts the general daily reminder under DAILY_ALARM_ID, so each day's notification replaces
     * the previous one.
     */
    public void showDailyReminderNotification(Context context) {

        if (AppConfig.isDebug()) Log.d("RemindersController", "showDailyReminderNotification");

        String message = context.getResources().getString(R.string.notification_dailyReminder);

        // Create an intent to open the app
        Intent toLaunch = new Intent(context, Main.class);

        // Get a unique request ID using the current timestamp
        int requestID = (int) System.currentTimeMillis();

        // Pending intent triggered by this notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, toLaunch, 0);

        //Create a notification builder with tap and remove actions
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setShowWhen(true)
                .setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // The Settings action is added only from API 24. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across days.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PendingIntent intentSettings = PendingIntent.getActivity(context, 0, new Intent(context, Settings.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(
                            getNotificationSettingsIcon(),
                            context.getResources().getString(R.string.page_settings_title),
                            intentSettings)
                            .build();
            mBuilder.addAction(action);

        }


        //Send the notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(DAILY_ALARM_ID, mBuilder.build());
    }

    /**
     * Cancels first, so turning the reminder off removes the pending alarm. Turning it on arms it
     * again from the currently stored time.
     */
    public static void setDailyReminderAlarm(Context context, boolean status) {

        RemindersController.cancelAlarm(context, DAILY_ALARM_ID);

        if (status) {
            createDailyReminder(context);
        }

    }
    /**
     * Repeats the default-time lookup but also treats an empty string as unset. A malformed value
     * is logged and no alarm is set, which stops the daily chain until it is armed again.
     */
    private static void createDailyReminder(Context context) {

        String defaultNotificationTime = Globals.getString("dailyremindertime", null, context);
        if (defaultNotificationTime == null) {
            // Get default from app config
            AppConfig config = AppConfigManager.getAppConfig(context);
            if (config != null) {
                defaultNotificationTime = config.getSettings().get("default-notification-time");
            }
        }

        if (AppConfig.isDebug()) Log.d("RemindersController", "dailyReminderAlarm:Time:creating alarm:" + defaultNotificationTime);

        if (StringUtils.isEmpty(defaultNotificationTime)) {
            defaultNotificationTime = "09:00";
        }

        final String[] timeArray = defaultNotificationTime.split(":");
        if (timeArray.length != 2) {
            ChecklistLogger.exception(null, new Exception("RemindersController.dailyReminderAlarm-wrong default notification time:" + defaultNotificationTime));
        } else {

            try {
                int hour = Integer.parseInt(timeArray[0]);
                int minute = Integer.parseInt(timeArray[1]);

                if (AppConfig.isDebug()) Log.d("creating alarm", "Hour: " + hour + ":Minute: " + minute);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);

                if (cal.getTime().before(new Date())) {
                    cal.add(Calendar.DATE, 1);
                }
                if (AppConfig.isDebug()) Log.d("RemindersController", "dailyReminderAlarm:Createing alarm at:" + cal.getTime().toString());

                // Task id 0 because this alarm belongs to no task. The type sends onReceive into
                // the daily branch, and the fluid alarm lets the system defer delivery.
                RemindersController.createFluidAlarm(context, TYPE_DAILY_REPEAT, 0, DAILY_ALARM_ID, cal.getTimeInMillis());

            } catch (Exception e) {
                ChecklistLogger.exception(null, new Exception("RemindersController.dailyReminderAlarm-wrong default notification time:" + defaultNotificationTime));
            }
        }
    }

    /**
     * Clears every notification this app has posted, task and daily alike.
     */
    public static void removeAllNotifications(Context context) {

        final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancelAll();
        }

    }

    /**
     * Static formatters shared across the app. Those built without a Locale take the default
     * locale at construction, so month names are localized. taskDateFormatter and
     * taskTimeFormatter use Locale.US to match the stored "yyyy-MM-dd" and "HH:mm" strings.
     */
    public static SimpleDateFormat displayDateFormatter = new SimpleDateFormat("dd MMMM");

    public static DateFormat fullDisplayDateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
    public static SimpleDateFormat fullDisplayTimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

    public static SimpleDateFormat taskDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat taskTimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

    public static SimpleDateFormat displayAnnuallyDateFormatter = new SimpleDateFormat("MMM dd");

    // Preset week day ids
    public static final int[] weekDayStringIds = {R.string.common_sun,
            R.string.common_mon,
            R.string.common_tue,
            R.string.common_wed,
            R.string.common_thu,
            R.string.common_fri,
            R.string.common_sat};


    /**
     * Turns the stored "day-month" value into text in displayAnnuallyDateFormatter's "MMM dd"
     * form; for example, "25-12" becomes "Dec 25" under an English locale. Empty input, or input
     * that doesn't split into exactly two parts, returns "". Non-numeric parts throw
     * NumberFormatException.
     */
    public static String parseRepeatAnnually(String when) {

        String ret = "";

        if (StringUtils.isEmpty(when)) {
            return ret;
        }

        // Get the day and month
        final String[] split = when.split("-");
        if (split.length != 2) {
            return ret;
        }

        int selectedDay = Integer.parseInt(split[0]);
        int selectedMonth = Integer.parseInt(split[1]);

        final Calendar cal = Calendar.getInstance();
        // The current year is used only for formatting. Under the lenient Calendar, "29-02" in a
        // non-leap year rolls over to March 1.
        cal.set(Calendar.DAY_OF_MONTH, selectedDay);
        cal.set(Calendar.MONTH, selectedMonth - 1);

        ret = RemindersController.displayAnnuallyDateFormatter.format(cal.getTime());

        return ret;

    }
}
