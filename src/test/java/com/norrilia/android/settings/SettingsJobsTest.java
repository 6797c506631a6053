/*
 * Drives the app's settings and background features the way a user or the system triggers them. It
 * checks both local state and what reaches the server. SettingsTestBase supplies logging in,
 * launching screens, following started activities, running queued jobs and querying the server.
 * This class adds helpers that render a widget's list from its RemoteViewsFactory, build intent
 * filters, read ids from server replies and search a view tree for text. Robolectric shadows let
 * the tests fire alarms, read notifications and toasts, register a custom-tab browser and host app
 * widgets.
 */
package com.norrilia.android.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.NetworkInfo;
import android.support.customtabs.CustomTabsService;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.Attachment;
import com.norrilia.android.activities.Browser;
import com.norrilia.android.activities.Feedback;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.ReceiveData;
import com.norrilia.android.activities.SelectLanguage;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.activities.WidgetConfigure;
import com.norrilia.android.api.gcm.ChecklistGcmListenerService;
import com.norrilia.android.api.sync.SyncOfflineReceiver;
import com.norrilia.android.app.widget.ChecklistWidgetProvider;
import com.norrilia.android.app.widget.ChecklistWidgetService;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.views.OnBoarding.OnBoarding;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings, daily reminder, feedback, sharing-in, widget, offline and push sync, onboarding and
 * link jobs, each run as a user runs it: the screens, receivers and services the app declares, beside
 * the replacement server.
 */
public class SettingsJobsTest extends SettingsTestBase
{
    /**
     * Each settings row toggles a value stored locally, and every value must then appear in the
     * server's settings. Themes, language, tutorial reset and the link rows are then tried on the
     * same screens.
     */
    @Test
    public void settingsStoreEachChoiceAndSendIt() throws Exception
    {
        login("ann@example.com");
        Settings settings = launch(Settings.class);
        // One click per row turns on sound, email reminder off, subtasks and advanced, and turns
        // swipe delete off from its default of on.
        for (int row : new int[] {R.id.soundCheckLayout, R.id.disableEmailReminder, R.id.showSubtasksLayout, R.id.advanced, R.id.swipeDeleteLayout})
        {
            settings.findViewById(row).performClick();
        }
        // The two reminder checks expose their state through their content descriptions.
        assertEquals("dailyreminder-on", settings.findViewById(R.id.soundCheck).getContentDescription());
        assertEquals("disableEmailReminder-on", settings.findViewById(R.id.emailReminderCheck).getContentDescription());
        assertTrue(Globals.getBoolean("show_subtasks", false, app) && Globals.getBoolean("android-advanced", false, app));
        assertFalse(Globals.getBoolean("swipe_delete", true, app));

        settings.findViewById(R.id.timeLayout).performClick();
        // The time row opens a TimePickerDialog. Setting 7:30 and pressing positive shows the time
        // zero-padded as 07:30.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30", ((TextView) settings.findViewById(R.id.time)).getText().toString());
        String[] sent = {"daily_reminder=true", "disable_email_reminder=true", "show_subtasks=true", "android-advanced=true", "swipe_delete=false", "dailyremindertime=07:30"};
        // Each expected key=value pair must appear in the string form of the server's settings
        // object. The check is repeated while queued jobs run.
        waitJobs("the settings on the server", () -> java.util.Arrays.stream(sent).allMatch(serverUser().get("settings").toString()::contains));

        // The six themes: each is kept and the screen comes back in its colours.
        int[] checks = {R.id.theme1Check, R.id.theme2Check, R.id.theme3Check, R.id.theme4Check, R.id.theme5Check, R.id.theme6Check};
        int[] colors = {R.color.theme1_primary, R.color.theme2_primary, R.color.theme3_primary, R.color.theme4_primary, R.color.theme5_primary, R.color.theme6_primary};
        // Themes are picked from the sixth down to the first. Each pick is checked on a freshly
        // launched Settings, since an activity's theme is applied when it is created.
        for (int i = 5; i >= 0; i--)
        {
            settings.findViewById(checks[i]).performClick();
            settings = launch(Settings.class);
            TypedValue primary = new TypedValue();
            settings.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            assertEquals(app.getResources().getColor(colors[i]), primary.data);
        }

        // Language: SelectLanguage stores the pick, sends it and opens Settings again.
        settings.findViewById(R.id.languageLayout).performClick();
        // The language row finishes Settings and starts SelectLanguage; picking Deutsch finishes
        // that and starts Settings again, now titled in German.
        Activity select = next(settings);
        assertTrue(select instanceof SelectLanguage && settings.isFinishing());
        View deutsch = find(select.findViewById(R.id.radioGroup), "Deutsch");
        deutsch.performClick();
        Activity again = next(select);
        assertEquals("Deutsch", ((TextView) again.findViewById(R.id.language)).getText().toString());
        assertEquals("Einstellungen", ((Settings) again).getSupportActionBar().getTitle().toString());
        // The server's lang field must become the code "de".
        waitJobs("the language on the server", () -> "de".equals(serverUser().get("lang")));

        // Reset tutorial: the hints come back, with a toast when done.
        Globals.saveBoolean(OnBoarding.HINT_CHECKLIST_MENU, true, app);
        again.findViewById(R.id.reset).performClick();
        waitFor("the reset", () -> app.getString(R.string.page_settings_reset_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Globals.getBoolean(OnBoarding.HINT_CHECKLIST_MENU, false, app));

        // Contacts, feedback, FAQ and account links.
        again.findViewById(R.id.contacts).performClick();
        // Contacts and feedback open their own activities, while FAQ and account open a page whose
        // address travels in the PARAM_URL extra.
        assertEquals(InviteContacts.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.feedback).performClick();
        assertEquals(Feedback.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.faq).performClick();
        assertEquals("http://127.0.0.1:8642/faq", shadowOf(again).getNextStartedActivity().getStringExtra("PARAM_URL"));
        again.findViewById(R.id.account).performClick();
        assertEquals("http://127.0.0.1:8642/account", shadowOf(again).getNextStartedActivity().getStringExtra("PARAM_URL"));
        assertEquals(View.GONE, again.findViewById(R.id.myAccount).getVisibility());
    }

    /**
     * Turning on the daily reminder, with no time picked in this test, schedules an alarm at 9:00.
     * Firing it posts the reminder text as notification 99999 and schedules another alarm.
     */
    @Test
    public void dailyReminderNotifiesWhenItsAlarmFires() throws Exception
    {
        Settings settings = launch(Settings.class);
        settings.findViewById(R.id.soundCheckLayout).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // peekNextScheduledAlarm returns the earliest alarm, which here is the daily reminder's
        // only one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        alarms.fireAlarm(alarm);
        // Idling lets the receiver's work run before the notification is read.
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99999);
        assertEquals(app.getString(R.string.notification_dailyReminder), shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("the next day's alarm", alarms.peekNextScheduledAlarm());
    }

    /**
     * The first two Feedback rows open pages by URL extra, and the like row opens a store page for
     * the package after a dialog. The report row builds a mail to support, and with no mail client
     * installed it shows a toast instead.
     */
    @Test
    public void feedbackLinksAndBugReportByMail() throws Exception
    {
        Feedback feedback = launch(Feedback.class);
        feedback.findViewById(R.id.feedback).performClick();
        assertEquals("http://127.0.0.1:8642/feedback/send", shadowOf(feedback).getNextStartedActivity().getStringExtra("PARAM_URL"));
        feedback.findViewById(R.id.suggest).performClick();
        assertEquals("http://127.0.0.1:8642/feedback/feature", shadowOf(feedback).getNextStartedActivity().getStringExtra("PARAM_URL"));
        feedback.findViewById(R.id.like).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the end of the data is checked: the query names the app's package.
        assertTrue(shadowOf(feedback).getNextStartedActivity().getDataString().endsWith("?id=com.norrilia.android"));

        feedback.findViewById(R.id.report).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@localhost", mail.getDataString());
        assertEquals("Bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Please describe the problem:"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: com.norrilia.android"));

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
        // mail intent therefore fails, and the app shows its no email client toast.
        shadowOf(feedback.getApplication()).checkActivities(true);
        feedback.findViewById(R.id.report).performClick();
        assertEquals(app.getString(R.string.errors_noEmailClient), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A plain-text share resolves to ReceiveData. The subject becomes the task name and the text
     * its notes, in the Inbox checklist that Main then opens. A share with neither extra finishes
     * without starting anything.
     */
    @Test
    public void sharedTextBecomesAnInboxTask() throws Exception
    {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Buy milk").putExtra(Intent.EXTRA_TEXT, "two litres");
        assertEquals(ReceiveData.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Main main = (Main) next(launch(ReceiveData.class, share));
        TaskController tasks = new TaskController(app);
        // getOrCreateChecklistId returns the Inbox that ReceiveData used, as the equality with
        // Main's destination shows.
        long inbox = tasks.getOrCreateChecklistId("Inbox");
        assertEquals(inbox, main.getIntent().getLongExtra(Main.EXTRA_DESTINATION, 0));
        // The shared text is the Inbox's first subtask.
        Task task = tasks.getTasksList(inbox).getSubTasks().get(0);
        assertEquals("Buy milk", task.getName());
        assertEquals("two litres", task.getNotes());
        waitFor("the inbox on screen", () -> find(main.findViewById(R.id.content_container), "Buy milk") != null);

        ReceiveData empty = launch(ReceiveData.class, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    /**
     * A widget is configured for Groceries, rendered as a launcher would render it, and its title,
     * add, row and check actions are tried. Further checks show it refreshing after synced changes
     * and switching to a smart list.
     */
    @Test
    public void widgetShowsAChecklistAndActs() throws Exception
    {
        login("ann@example.com");
        TaskController tasks = new TaskController(app);
        Task groceries = tasks.add(null, "Groceries", 0, true);
        Task milk = tasks.add(groceries, "Milk", 0, true);
        tasks.add(groceries, "Bread", 1, true);
        // The new checklist is synced before any widget exists.
        runJobs();
        // createWidget allocates a widget id for the provider with the given layout.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChecklistWidgetProvider.class, R.layout.widget_layout);

        WidgetConfigure configure = launch(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        ListView choices = (ListView) configure.findViewById(R.id.listView);
        // The search starts at index 5 and keeps the last entry named Groceries. Index 4 is the
        // smart list chosen later.
        waitFor("the checklists to choose from", () -> choices.getAdapter().getCount() > 5);
        View choice = null;
        for (int i = 5; i < choices.getAdapter().getCount(); i++)
        {
            choice = "Groceries".equals(((Task) choices.getAdapter().getItem(i)).getName()) ? choices.getAdapter().getView(i, null, choices) : choice;
        }
        choice.performClick();
        // RESULT_OK is what tells the launcher that a widget's configuration succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // A second widget: the updater refreshes both, and each keeps its own row clicks.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChecklistWidgetProvider.class, R.layout.widget_layout);
        // The jobs run must include the widget updater, which refreshes both widgets.
        assertTrue(runJobs().contains("ChecklistWidgetUpdaterService"));

        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("Groceries", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // The factory is created for this widget's id, so its rows come from the checklist chosen
        // for it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ChecklistWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        ListView list = hostList(view, rows);
        assertEquals("Milk", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Two rows, Milk first, follow the positions 0 and 1 given when the tasks were added.
        assertEquals(2, list.getChildCount());

        view.findViewById(R.id.add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddEditTask.class.getName(), add.getComponent().getClassName());
        // Add opens AddEditTask with Groceries as the parent of the new task.
        assertEquals(groceries.getId(), add.getLongExtra("parentId", 0));
        view.findViewById(R.id.title).performClick();
        assertEquals(groceries.getId(), shadowOf(app).getNextStartedActivity().getLongExtra(Main.EXTRA_DESTINATION, 0));
        // Idling lets the row click's broadcast be handled before the started activity is read.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(milk.getId(), shadowOf(app).getNextStartedActivity().getLongExtra(Main.EXTRA_DESTINATION, 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries this widget's id, so each widget handles only its own row
        // clicks.
        assertEquals(widget, sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // A change the app syncs refreshes the widget after the sync.
        tasks.updateNotes(tasks.getTask(milk.getId()), "skimmed");
        // The notes change is synced and the updater runs, so the rows are read from the factory
        // again.
        assertTrue(runJobs().contains("ChecklistWidgetUpdaterService"));
        list = hostList(view, rows);
        assertEquals("skimmed", ((TextView) list.getChildAt(0).findViewById(R.id.notes)).getText().toString());

        // Checking Milk sets its status to 1. After the jobs the list has one row, so Milk no
        // longer shows.
        list.getChildAt(0).findViewById(R.id.check).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tasks.getTask(milk.getId()).getStatus());
        assertTrue(runJobs().contains("ChecklistWidgetUpdaterService"));
        assertEquals(1, hostList(view, rows).getChildCount());

        // Next: the configure screen again, in edit mode, for a smart list.
        view.findViewById(R.id.next).performClick();
        WidgetConfigure edit = (WidgetConfigure) launch(WidgetConfigure.class, shadowOf(app).getNextStartedActivity());
        ListView smart = (ListView) edit.findViewById(R.id.listView);
        // Entry 4 is the smart list. In edit mode the screen's result stays RESULT_CANCELED, yet
        // after the idle and the jobs the widget's title becomes the dashboard's own list name.
        smart.getAdapter().getView(4, null, smart).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runJobs();
        assertEquals(app.getString(R.string.page_dashboard_my), ((TextView) shadowOf(AppWidgetManager.getInstance(app))
                .getViewFor(widget).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void offlineCommandsReplayWhenTheNetworkReturns() throws Exception
    {
        login("ann@example.com");
        // useNetwork returns the current network info, which is kept so it can be restored.
        NetworkInfo online = useNetwork(null);
        launch(Settings.class).findViewById(R.id.advanced).performClick();
        runJobs();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm retry = null;
        // The retry alarm is the scheduled alarm whose PendingIntent targets SyncOfflineReceiver;
        // the last match is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            retry = new ComponentName(app, SyncOfflineReceiver.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent()) ? alarm : retry;
        }
        assertNotNull("the offline retry alarm", retry);
        // While offline, nothing reached the server.
        assertNull(((Map<?, ?>) serverUser().get("settings")).get("android-advanced"));

        useNetwork(online);
        // Firing the retry with the network back replays the queued command.
        alarms.fireAlarm(retry);
        waitJobs("the queued setting on the server", () -> "true".equals(((Map<?, ?>) serverUser().get("settings")).get("android-advanced")));
    }

    /**
     * Another account creates Trip, invites this one and shares the checklist with it, so after
     * login Trip exists locally under its server id. A task the other account then adds must
     * arrive after a push message.
     */
    @Test
    public void pushMessageBringsAnotherAccountsChange() throws Exception
    {
        String bea = otherAccount("bea@example.com");
        // id() reads "id" from a task reply and "contactId" from the invite reply.
        String trip = id(http("POST", "/rest/v1/tasks/add?name=Trip&position=0", bea));
        String contact = id(http("POST", "/rest/v1/contacts/invite?email=ann@example.com", bea));
        http("PUT", "/rest/v1/tasks/" + trip + "/share?contactId=" + contact, bea);
        login("ann@example.com");
        TaskController tasks = new TaskController(app);
        long local = tasks.getTasksListExt(trip).getId();
        runJobs();

        http("POST", "/rest/v1/tasks/add?name=Passport&position=0&destination=" + trip, bea);
        // The message carries only a from extra; the test then waits for the new task to appear in
        // the local copy.
        Robolectric.buildService(ChecklistGcmListenerService.class, new Intent().putExtra("from", "sender")).create().startCommand(0, 1);
        waitJobs("the other account's task", () -> tasks.getTasksList(local).getSubTasksSize() == 1);
        assertEquals("Passport", tasks.getTasksList(local).getSubTasks().get(0).getName());
    }

    /**
     * A checklist added straight on the server with the user's own token appears in the drawer
     * once the refresh row is clicked and the sync toast shows.
     */
    @Test
    public void pullToRefreshRunsAFullSync() throws Exception
    {
        Main main = login("ann@example.com");
        String token = User.getInstance(app).getToken().getAccessToken();
        http("POST", "/rest/v1/tasks/add?name=Garden&position=0", token);
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.nav_container);
        waitFor("the dashboard's home row", () -> drawer.findViewById(R.id.menu_refresh) != null);
        drawer.findViewById(R.id.menu_refresh).performClick();
        waitFor("the sync toast", () -> app.getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the new checklist in the drawer", () -> find(drawer, "Garden") != null);
    }

    /**
     * A task reminder for tomorrow and the daily reminder give two alarms. After both are
     * cancelled, a boot broadcast must run BootService and schedule both again.
     */
    @Test
    public void bootReArmsTheReminders() throws Exception
    {
        TaskController tasks = new TaskController(app);
        Task due = tasks.add(null, "Dentist", 0, false);
        Calendar tomorrow = Calendar.getInstance();
        // Using tomorrow keeps the reminder in the future whatever the time the test runs.
        tomorrow.add(Calendar.DATE, 1);
        // %tF formats the date as year-month-day.
        tasks.setReminder(due, String.format("%tF", tomorrow), "10:00", null);
        launch(Settings.class).findViewById(R.id.soundCheckLayout).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // Cancelling with each alarm's own PendingIntent clears it from the shadow, so the
            // count after boot shows re-arming rather than leftovers.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(runJobs().contains("BootService"));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    /**
     * The first visit shows the checklist menu hint and the second the task menu hint. A third
     * visit, after two values are changed, shows the wizard hint. After a reset the menu hint is
     * shown again.
     */
    @Test
    public void onboardingHintShowsOnceAndAgainAfterReset() throws Exception
    {
        Task checklist = new TaskController(app).add(null, "Packing", 0, false);
        new TaskController(app).add(checklist, "Socks", 0, false);
        Intent open = new Intent().putExtra(Main.EXTRA_DESTINATION, checklist.getId()).putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST);
        Main first = launch(Main.class, open);
        waitFor("the checklist", () -> find(first.findViewById(R.id.content_container), "Socks") != null);
        // The idle lets work delayed on the main looper show the hint before it is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(first.hintPrompt);
        assertTrue(OnBoarding.didWeShow(first, OnBoarding.HINT_CHECKLIST_MENU));
        assertFalse(OnBoarding.didWeShow(first, OnBoarding.HINT_TASK_MENU));

        Main second = launch(Main.class, open);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(OnBoarding.didWeShow(second, OnBoarding.HINT_TASK_MENU));
        // a later visit shows the wizard hint (beside the flag the toolbar now shows); it is closed
        // after a reset made elsewhere
        Globals.saveInteger("APP_OPENED", 5, app);
        new TaskController(app).updateImportance(checklist, 10);
        Main wizard = launch(Main.class, open);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(OnBoarding.didWeShow(wizard, OnBoarding.HINT_CHECKLIST_WIZARD));

        launch(Settings.class).findViewById(R.id.reset).performClick();
        // The reset made in Settings clears the shown flags, checked here through an earlier
        // screen's context.
        waitFor("the reset", () -> !OnBoarding.didWeShow(second, OnBoarding.HINT_CHECKLIST_MENU));
        wizard.hintPrompt.dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Dismissing the prompt clears the screen's hintPrompt field.
        assertNull(wizard.hintPrompt);
        Main third = launch(Main.class, open);
        waitFor("the checklist", () -> find(third.findViewById(R.id.content_container), "Socks") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(third.hintPrompt);
        // After the reset a visit starts over at the checklist menu hint, not the task menu one.
        assertFalse(OnBoarding.didWeShow(third, OnBoarding.HINT_TASK_MENU));
    }

    /**
     * Without a custom-tab browser, help opens the in-app Browser, which loads the page. With one
     * installed, FAQ opens as a VIEW intent in that package. An uploaded attachment opens in the
     * Attachment viewer through the server's viewer page.
     */
    @Test
    public void linksOpenInACustomTabOrTheBrowserAndAttachmentsInTheViewer() throws Exception
    {
        Settings settings = launch(Settings.class);
        shadowOf(settings).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        Browser browser = launch(Browser.class, help);
        assertEquals(help.getStringExtra("PARAM_URL"), shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl());

        // A browser that offers custom tabs.
        ComponentName tab = new ComponentName("org.example.browser", "Tab");
        ComponentName tabs = new ComponentName("org.example.browser", "Tabs");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tab);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tab, filter(Intent.ACTION_VIEW, "http"));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, filter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION, null));
        settings.findViewById(R.id.faq).performClick();
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("org.example.browser", faq.getPackage());
        assertEquals("http://127.0.0.1:8642/faq", faq.getDataString());

        login("ann@example.com");
        TaskController tasks = new TaskController(app);
        Task docs = tasks.add(null, "Docs", 0, true);
        File pdf = new File(app.getCacheDir(), "manual.pdf");
        // The file holds only a PDF header; its contents are never checked.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        assertNotNull(new MediaController(app).uploadMedia(null, pdf.getAbsolutePath(), docs.getId()));
        Main main = launch(Main.class, new Intent().putExtra(Main.EXTRA_DESTINATION, docs.getId()).putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST));
        View[] row = new View[1];
        // The assignment inside the lambda keeps the found row for use after the wait.
        waitFor("the attachment row", () -> (row[0] = find(main.findViewById(R.id.content_container), "manual.pdf")) != null);
        row[0].performClick();
        Attachment viewer = (Attachment) next(main);
        String url = shadowOf((WebView) viewer.findViewById(R.id.browser)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:8642/viewer?url=http://127.0.0.1:8642/files/"));
        // The viewer's address is the viewer page followed by the media's access URL, unencoded.
        assertEquals("http://127.0.0.1:8642/viewer?url=" + ((Media) viewer.getIntent().getSerializableExtra("media")).getAccessURL(), url);
    }

    /** The widget's list as the launcher shows it: the factory's rows, applied as collection items. */
    private ListView hostList(View widget, RemoteViewsService.RemoteViewsFactory rows) throws Exception
    {
        // addFlags is reached by reflection, and each row gets flag 2 before it is applied.
        Method collectionItem = RemoteViews.class.getMethod("addFlags", int.class);
        // onDataSetChanged is called first so the factory reloads before getCount and getViewAt
        // are used.
        rows.onDataSetChanged();
        ListView list = (ListView) widget.findViewById(R.id.list);
        list.setAdapter(new BaseAdapter()
        {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent)
            {
                RemoteViews row = rows.getViewAt(i);
                try { collectionItem.invoke(row, 2); } catch (Exception e) { throw new AssertionError(e); }
                // Each row's RemoteViews is inflated into a real view under the list.
                return row.apply(app, parent);
            }
        });
        // The list is measured and laid out at 800 by 1600 so it creates child views for the rows
        // that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        return list;
    }

    private static IntentFilter filter(String action, String scheme)
    {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme leaves a filter that matches on the action alone, as the service filter
        // uses.
        if (scheme != null)
        {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** The id in a reply of the server: a task's "id" or a contact's "contactId". */
    private static String id(String json) throws Exception
    {
        Map<?, ?> reply = new com.fasterxml.jackson.databind.ObjectMapper().readValue(json, Map.class);
        // A reply with an "id" key wins; otherwise "contactId" is used, and a reply with neither
        // gives null.
        return (String) (reply.containsKey("id") ? reply.get("id") : reply.get("contactId"));
    }

    /** The shown text view with this text under the view, or null. */
    static View find(View view, String text)
    {
        // contentEquals compares characters, so styled text matches plain text with the same
        // content.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        // The search is depth-first in child order and returns the first match. A view that is not
        // a ViewGroup skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
