/*
 * Tests due dates and reminders end to end: the reminder dialog with its date and time pickers and
 * repeat spinner, the row menu's quick choices, the alarms each setting leaves in Robolectric's
 * AlarmManager, the values the server gets after a sync, and the notification posted when an alarm
 * fires. The first two tests drive Main through static helpers of ChecklistJobsTest; the last two
 * call TaskController directly on the application context. Alarms are looked up by trigger time,
 * by calendar day or by request code. A task's own id is the request code of its due-date alarm,
 * and Integer.MAX_VALUE minus that id is the code of its repeat alarm.
 */
package com.norrilia.android.tasks;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.norrilia.android.tasks.ChecklistJobsTest.app;
import static com.norrilia.android.tasks.ChecklistJobsTest.content;
import static com.norrilia.android.tasks.ChecklistJobsTest.loggedIn;
import static com.norrilia.android.tasks.ChecklistJobsTest.menu;
import static com.norrilia.android.tasks.ChecklistJobsTest.onServer;
import static com.norrilia.android.tasks.ChecklistJobsTest.open;
import static com.norrilia.android.tasks.ChecklistJobsTest.popup;
import static com.norrilia.android.tasks.ChecklistJobsTest.press;
import static com.norrilia.android.tasks.ChecklistJobsTest.row;
import static com.norrilia.android.tasks.ChecklistJobsTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Due dates and reminders as the user sets them in Main: the reminder dialog with its pickers and
 * repeats, the quick choices, the alarm, and the notification when the alarm fires.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class ReminderJobsTest extends AppTestBase
{
    /**
     * The shadow records the alarms the app sets, so tests can list and fire them.
     */
    static ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set within a minute of that time, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmNear(long time)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
        {
            // Allows 60000 ms either way, so a trigger computed a few seconds off the test's clock
            // still matches; the first alarm in range wins.
            if (Math.abs(alarm.getTriggerAtMs() - time) < 60000)
            {
                return alarm;
            }
        }
        return null;
    }

    /** Whether an alarm is set on that day. */
    static boolean alarmOn(Calendar day)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
        {
            // %tF gives the year-month-day in the default time zone, so an alarm at any hour of
            // that day matches: 09:30 and 23:59 on the same day both do.
            if (String.format("%tF", alarm.getTriggerAtMs()).equals(String.format("%tF", day)))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void reminderDialogSetsDueDateTimeAndRepeatAndTheAlarmNotifies() throws Exception
    {
        Main main = loggedIn();
        open(main, "Weekly groceries");
        popup(row(content(main), "Milk"), R.id.menu_reminder);
        ShadowDialog.getLatestDialog().findViewById(R.id.dueDate).performClick();
        // Lets the click's posted work run so the date picker is the latest dialog before it is
        // cast.
        ShadowLooper.idleMainLooper();
        // Due is two days ahead at 09:30:00.000. The same value sets the pickers, finds the alarm
        // and gives the expected server date.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 2);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.dueTime).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.repeat)).setSelection(2);
        ShadowLooper.idleMainLooper();
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(row(content(main), "Milk").findViewById(R.id.reminderIcon).isShown());
        // The alarm must lie within a minute of the chosen moment and be of the wake-up type.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmNear(due.getTimeInMillis());
        assertNotNull("no alarm at the due time", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        sync();
        Map<String, Object> milk = onServer("Milk");
        // The server keeps the date as year-month-day and the time separately as HH:mm.
        assertEquals(String.format("%tF", due), milk.get("dueDate"));
        assertEquals("09:30", milk.get("dueDateTime"));
        assertEquals("weekly", milk.get("reminderType"));

        // Firing the alarm and idling the looper runs what the alarm's PendingIntent starts;
        // exactly one notification naming the task must follow.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Milk"));

        // the dialog the system recreates after a rotation still takes a quick choice
        popup(row(content(main), "Bread"), R.id.menu_reminder);
        // Recreating Main rebuilds the open reminder dialog, so the dialog is fetched again before
        // the quick choice is clicked.
        main.recreate();
        ShadowLooper.idleMainLooper();
        Dialog restored = ShadowDialog.getLatestDialog();
        restored.findViewById(R.id.menu_reminder_week).performClick();
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_YEAR, 7);
        // The week choice must show today plus seven days in the controller's full display format.
        assertEquals(RemindersController.fullDisplayDateFormatter.format(week.getTime()), ((TextView) restored.findViewById(R.id.dueDate)).getText().toString());
    }

    @Test
    public void quickChoicesSetAndClearTheDueDate() throws Exception
    {
        Main main = loggedIn();
        open(main, "Weekly groceries");
        menu(main, R.id.menu_advanced);
        // The advanced-mode prompt is closed with its neutral button before the quick reminder
        // items are used.
        press(DialogInterface.BUTTON_NEUTRAL);
        View content = content(main);

        // Taken before the action, so an alarm one hour ahead falls within alarmNear's minute of
        // now + 3600000.
        long now = System.currentTimeMillis();
        popup(row(content, "Bread"), R.id.menu_reminder_hour);
        assertNotNull(alarmNear(now + 3600000));
        assertTrue(row(content, "Bread").findViewById(R.id.reminderIcon).isShown());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        popup(row(content, "Bread"), R.id.menu_reminder_tomorrow);
        // Tomorrow and week are checked by day only, as their time of day is not asserted.
        assertTrue(alarmOn(tomorrow));

        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_YEAR, 7);
        popup(row(content, "Bread"), R.id.menu_reminder_week);
        assertTrue(alarmOn(week));
        sync();
        assertEquals(String.format("%tF", week), onServer("Bread").get("dueDate"));

        // Clearing must remove the alarm, hide the icon and, after a sync, drop the server's
        // dueDate. Map.get gives null both for an absent key and for one mapped to null.
        popup(row(content, "Bread"), R.id.menu_reminder_clear);
        assertFalse(alarmOn(week));
        assertTrue(!row(content, "Bread").findViewById(R.id.reminderIcon).isShown());
        sync();
        assertNull(onServer("Bread").get("dueDate"));
    }

    static ShadowAlarmManager.ScheduledAlarm alarmOf(int requestCode)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
        {
            // Matches on the request code of the alarm's PendingIntent; the first match wins and
            // null means none is set.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
            {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void aPassedDueDateReArmsByItsRepeatAndATickedTaskIsNotReminded() throws Exception
    {
        TaskController tasks = new TaskController(app());
        Task task = tasks.add(null, "Water the plants", 0, true);
        // The id cast to int is the due-date request code, and Integer.MAX_VALUE - id is the
        // repeat code: id 12 gives 2147483635.
        int id = (int) task.getId();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_YEAR, -10);
        String date = String.format("%tF", past);
        // A due date ten days back with no repeat must arm neither alarm.
        tasks.setReminder(task, date, "07:15", "none");
        assertNull(alarmOf(id));
        assertNull(alarmOf(Integer.MAX_VALUE - id));

        tasks.setReminder(task, date, "07:15", "daily");
        // The expected daily trigger is today at 07:15:00, or tomorrow when that time has passed.
        // The current milliseconds stay in next, so the comparison is made in whole seconds.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 15);
        next.set(Calendar.SECOND, 0);
        if (next.getTimeInMillis() < System.currentTimeMillis())
        {
            next.add(Calendar.DATE, 1);
        }
        assertEquals(next.getTimeInMillis() / 1000, alarmOf(Integer.MAX_VALUE - id).getTriggerAtMs() / 1000);

        tasks.setReminder(task, date, "07:15", "weekly");
        Calendar weekly = Calendar.getInstance();
        weekly.setTimeInMillis(alarmOf(Integer.MAX_VALUE - id).getTriggerAtMs());
        // A weekly repeat keeps the weekday and time of the old due date and lands in the coming
        // week, more than zero and at most seven days ahead.
        assertEquals(past.get(Calendar.DAY_OF_WEEK), weekly.get(Calendar.DAY_OF_WEEK));
        assertEquals("07:15", String.format("%tR", weekly));
        long ahead = weekly.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 7 * 24 * 3600000L);

        tasks.setReminder(task, date, "07:15", "annually");
        past.add(Calendar.YEAR, 1);
        // Annually moves the date of ten days ago on by one year, about 355 days ahead, at 07:15.
        // %<tR formats the same argument again, as its time.
        assertEquals(String.format("%tF 07:15", past), String.format("%tF %<tR", alarmOf(Integer.MAX_VALUE - id).getTriggerAtMs()));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_YEAR, 2);
        tasks.setReminder(task, String.format("%tF", soon), "08:00", "none");
        // Status 1 ticks the task before its own due-date alarm fires, and no notification may
        // follow.
        tasks.updateStatus(task.getId(), 1);
        alarms().fireAlarm(alarmOf(id));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aRepeatWithoutDueDateIsArmedAtBootAndReArmedWhenItFires()
    {
        TaskController tasks = new TaskController(app());
        Task task = tasks.add(null, "Stretch", 0, true);
        int id = (int) task.getId();
        // A daily repeat with an empty due date. registerAllNotifications must still arm it under
        // the repeat code so it can be fired.
        tasks.updateReminderRepeat(task, "daily", "");
        tasks.registerAllNotifications();
        alarms().fireAlarm(alarmOf(Integer.MAX_VALUE - id));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // After firing, an alarm under the repeat code must be present again.
        assertNotNull(alarmOf(Integer.MAX_VALUE - id));
    }
}
