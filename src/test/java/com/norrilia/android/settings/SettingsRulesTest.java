/*
 * Drives the Settings, ReceiveData and widget screens and the reminder and sync code under
 * Robolectric, then checks the result codes, alarms, started activities and stored tasks they
 * leave behind. The tests lean on SettingsTestBase: the app field, runJobs, which runs enqueued
 * JobIntentService work only when called, and useNetwork, which swaps the active network. The
 * private helpers back and reset press Back and Reset on a Settings screen, and reset blocks until
 * the screen's pd field is null.
 */
package com.norrilia.android.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.norrilia.android.activities.Browser;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.ReceiveData;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.app.widget.ChecklistWidgetProvider;
import com.norrilia.android.app.widget.ChecklistWidgetService;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the settings, reminder, sharing-in, widget, sync and link jobs rest on.
 */
public class SettingsRulesTest extends SettingsTestBase
{
    @Test
    public void settingsTellTheDashboardWhatToRedo()
    {
        // Leaving untouched settings returns RESULT_CANCELED. The other cases pin exact codes: the
        // swipe-delete toggle alone gives 1028, a reset alone gives 1024, and the advanced toggle
        // followed by a reset gives 1029.
        assertEquals(Activity.RESULT_CANCELED, back(launch(Settings.class)));
        Settings toggled = launch(Settings.class);
        toggled.findViewById(R.id.swipeDeleteLayout).performClick();
        assertEquals(1028, back(toggled));
        assertEquals(1024, back(reset(launch(Settings.class))));
        Settings both = launch(Settings.class);
        both.findViewById(R.id.advanced).performClick();
        assertEquals(1029, back(reset(both)));
    }

    @Test
    public void accountRowsWithoutAnAccount()
    {
        // With no account signed in, the My Account row stays visible. Contacts starts no activity
        // and shows a dialog instead, while My Account opens Home.
        Settings settings = launch(Settings.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.myAccount).getVisibility());
        settings.findViewById(R.id.contacts).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settings.findViewById(R.id.myAccount).performClick();
        assertEquals(Home.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyReminderTimeRules()
    {
        UserController user = new UserController(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first toggle turns the reminder on. Setting 00:00 then arms the alarm for midnight
        // tomorrow, because today's midnight has already passed.
        user.toggleDailyReminder();
        user.setDefaultNotificationTime("00:00");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));

        user.setDefaultNotificationTime("7 o'clock");
        // The malformed time leaves no alarm at all, so the earlier midnight alarm is gone too,
        // not kept.
        assertNull("a time that is not HH:mm arms nothing", alarms.peekNextScheduledAlarm());
        user.setDefaultNotificationTime("08:15");
        // The second toggle switches the reminder off and must cancel the alarm that 08:15 just
        // armed.
        user.toggleDailyReminder();
        assertNull("off cancels the alarm", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void sharingInRules() throws Exception
    {
        // A shared plain text becomes the first task in the Inbox checklist, with the text as its
        // name and no notes, and the dashboard opens.
        Activity plain = launch(ReceiveData.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call Bob"));
        TaskController tasks = new TaskController(app);
        Task added = tasks.getTasksList(tasks.getOrCreateChecklistId("Inbox")).getSubTasks().get(0);
        assertEquals("Call Bob", added.getName());
        assertTrue(added.getNotes() == null || added.getNotes().isEmpty());
        assertEquals(Main.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

        Activity image = launch(ReceiveData.class, new Intent(Intent.ACTION_SEND).setType("image/png"));
        Intent dashboard = shadowOf(image).getNextStartedActivity();
        assertEquals(Main.class.getName(), dashboard.getComponent().getClassName());
        // An image share still opens Main, but with no EXTRA_DESTINATION. The getLongExtra default
        // of -1 shows the extra is absent.
        assertEquals(-1, dashboard.getLongExtra(Main.EXTRA_DESTINATION, -1));
    }

    @Test
    public void widgetFallsBackToMyChecklists() throws Exception
    {
        new TaskController(app).add(null, "Only one", 0, false);
        runJobs();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChecklistWidgetProvider.class, R.layout.widget_layout);
        // Stores list position 6 for the widget before the update runs, so the assertions below
        // show what the update does with it.
        ChecklistWidgetService.setCurrent(app, widget, 6);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ChecklistWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        // Idling the main looper delivers the broadcast to the provider. The provider enqueues the
        // updater job, which runJobs then runs and reports by name.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(runJobs().contains("ChecklistWidgetUpdaterService"));
        // After the update, the stored position 6 reads back as 4 and the title is My checklists.
        // Position 5 holds the user's only checklist and position 1 holds the Today smart list.
        assertEquals(4, ChecklistWidgetService.getWidgetListPosition(app, widget));
        assertEquals(app.getString(R.string.page_dashboard_my), ((TextView) shadowOf(AppWidgetManager.getInstance(app))
                .getViewFor(widget).findViewById(R.id.title)).getText().toString());
        assertEquals("Only one", ChecklistWidgetService.getChecklist(app, 5).getName());
        assertEquals(app.getString(R.string.page_dashboard_smartlists_today), ChecklistWidgetService.getChecklist(app, 1).getName());
    }

    @Test
    public void offlineRetryIsOneAlarmThatAnOnlineSyncClears() throws Exception
    {
        login("ann@example.com");
        // Goes offline and keeps the connected network so it can be restored later.
        NetworkInfo online = useNetwork(null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        int before = alarms.getScheduledAlarms().size();
        SyncManager.startLatestSyncService(app);
        runJobs();
        SyncManager.startLatestSyncService(app);
        runJobs();
        // Two offline sync attempts add exactly one retry alarm, not one per attempt.
        assertEquals(before + 1, alarms.getScheduledAlarms().size());
        useNetwork(online);
        SyncManager.startLatestSyncService(app);
        runJobs();
        // Once online, a sync removes the pending retry alarm and returns the count to its
        // starting value.
        assertEquals(before, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aBrowserWithoutCustomTabsLeavesLinksToTheInAppBrowser()
    {
        // The browser is registered with only a default http VIEW filter. With it installed, the
        // FAQ link still goes to the in-app Browser with the FAQ title as TITLE.
        ComponentName browser = new ComponentName("org.example.plain", "View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        Settings settings = launch(Settings.class);
        settings.findViewById(R.id.faq).performClick();
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(Browser.class.getName(), faq.getComponent().getClassName());
        assertEquals(app.getString(R.string.page_faq_title), faq.getStringExtra("TITLE"));
    }

    /**
     * Returns the code Settings passed to setResult before finishing, or RESULT_CANCELED if it
     * never set one.
     */
    private static int back(Activity screen)
    {
        screen.onBackPressed();
        return shadowOf(screen).getResultCode();
    }

    private static Settings reset(Settings settings)
    {
        settings.findViewById(R.id.reset).performClick();
        try
        {
            // Reset finishes asynchronously, so pressing Back before pd clears would read the
            // result too early. waitFor's checked exception becomes an AssertionError so callers
            // can nest this inside assertions.
            waitFor("the reset", () -> settings.pd == null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        return settings;
    }
}
