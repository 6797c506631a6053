/*
 * Exercises run behaviour through real activities under Robolectric. It covers the step-by-step
 * player's arrows and answer marks and the run counters they store, cancelling a swipe on the runs
 * list, parent and child answers in the question player, a result screen opened for a run id with
 * no stored run, parsing of choice metadata, campaign cards that open in a custom tab with a
 * bookmark button, the run dialog across recreation, and the order of background tasks. Each test
 * starts from the account RunsTestBase signs in before it, usually with a checklist customized
 * from one of the server's templates. The base's helpers (rows, waitFor, showsTask, swipeLeft,
 * dialog) both drive the screens and query them.
 */
package com.norrilia.android.runs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.PlayerActivity;
import com.norrilia.android.activities.RunResultActivity;
import com.norrilia.android.activities.RunsActivity;
import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.player.meta.QMeta;
import com.norrilia.android.player.meta.QMetaParser;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.DefaultNameHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the runs, the players and the wizard rest on.
 */
public class RunsRulesTest extends RunsTestBase
{
    /**
     * The welcome-2 checklist has six tasks, from Passport to Phone charger. Marking the last task
     * ok and then nok must leave one stored answer with result -1, and counters of ok 0 and nok 1,
     * so the second mark replaces the first.
     */
    @Test
    public void thePlayerStopsAtBothEndsAndAMarkOnTheLastTaskReplacesTheFirst() throws Exception
    {
        Task checklist = checklistFrom("welcome-2");
        Intent intent = new Intent(app, PlayerActivity.class);
        intent.putExtra("checklist", checklist);
        PlayerActivity player = launch(PlayerActivity.class, intent);
        showsTask(player, "Passport");
        // On the first task the previous arrow's replacement view is shown, because there is
        // nothing before it.
        assertEquals(View.VISIBLE, player.findViewById(R.id.menu_prev_replacer).getVisibility());
        // Five clicks of next walk through the remaining five tasks, so the loop ends on the sixth
        // and last one.
        for (String name : new String[] {"Tickets", "Insurance card", "Clothes", "Toiletries", "Phone charger"})
        {
            click(player, R.id.menu_next);
            showsTask(player, name);
        }
        // On the last task the next arrow is gone and its replacement takes its place.
        assertEquals(View.GONE, player.findViewById(R.id.menu_next).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.menu_next_replacer).getVisibility());
        // Marking ok on the last task does not move on: the page still shows Phone charger, with
        // ok selected.
        click(player, R.id.menu_ok);
        showsTask(player, "Phone charger");
        assertTrue(player.findViewById(R.id.menu_ok).isSelected());
        // Choosing nok deselects ok, so the two marks exclude each other on screen.
        click(player, R.id.menu_nok);
        assertFalse(player.findViewById(R.id.menu_ok).isSelected());
        assertTrue(player.findViewById(R.id.menu_nok).isSelected());

        final RunController runs = new RunController(app);
        // The run the player stored is found through the checklist id; get(0) takes the first run
        // loaded for it.
        final long runId = runs.loadRuns(checklist.getId()).get(0).getId();
        // The counters are written while the test goes on, so this check is repeated until they
        // read ok 0 and nok 1. An ok left behind would show up here as ok 1.
        waitFor("the counters", () ->
        {
            Run run = runs.loadRun(runId);
            return run.getOk() == 0 && run.getNok() == 1;
        });
        Run run = runs.loadRun(runId);
        // getTotalTasks counts all six tasks of the checklist, while getTasks holds only the one
        // answered task, with -1 as its nok result.
        assertEquals(6, run.getTotalTasks());
        assertEquals(1, run.getTasks().size());
        assertEquals(-1, run.getTasks().get(0).getResult());

        // A checklist without tasks: the next arrow gives way to its stand-in; the previous one stays hidden.
        Task none = new TaskController(app).add(null, "Empty", 0, false);
        final PlayerActivity empty = launch(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("checklist", none));
        // The wait is on the next arrow disappearing, because the arrows change only once the
        // empty checklist has loaded.
        waitFor("the empty checklist loaded", () -> empty.findViewById(R.id.menu_next).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.menu_next_replacer).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.menu_prev_replacer).getVisibility());
    }

    /**
     * Swiping a run asks for confirmation in an AlertDialog. Both the negative button and a cancel
     * must leave the run stored and its row listed.
     */
    @Test
    public void cancellingASwipeKeepsTheRun() throws Exception
    {
        Task checklist = checklistFrom("welcome-2");
        // One run is added straight through RunController, so the screen has exactly one row to
        // swipe.
        new RunController(app).add(checklist.getId(), false);
        Intent intent = new Intent(app, RunsActivity.class);
        intent.putExtra("checklist", checklist);
        RunsActivity runs = launch(RunsActivity.class, intent);
        waitFor("the run listed", rowCount(runs, 1));
        RecyclerView list = (RecyclerView) runs.findViewById(R.id.listView);
        // swipeLeft calls the screen's ItemTouchHelper callback, as a finished swipe would.
        swipeLeft(list, 0);
        button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Both the screen and the stored runs still hold the one run.
        assertEquals(1, rows(runs).size());
        assertEquals(1, new RunController(app).loadRuns(checklist.getId()).size());

        // Back (a cancel) draws the swiped row back too.
        final boolean[] redrawn = {false};
        // The observer is registered only now, so any change it records comes from the cancel
        // below and not from the first swipe.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                redrawn[0] = true;
            }
        });
        swipeLeft(list, 0);
        // cancel() takes the dialog's cancel path, as Back does, rather than a button.
        ShadowDialog.getLatestDialog().cancel();
        waitFor("the rows redrawn", () -> redrawn[0]);
        assertEquals(1, new RunController(app).loadRuns(checklist.getId()).size());
    }

    /**
     * In the moving-house run, row 3 is Change address and rows 4 to 6 are answered below.
     * Clicking row 3 directly only shows a toast and leaves it unchecked. It checks itself once
     * all three rows are checked, and clearing row 5 clears it again.
     */
    @Test
    public void anAnswerClosesItsParentOnlyWithAllItsChildrenAndClearingReopensIt() throws Exception
    {
        // runChecklist turns the customized checklist into a run named Move. PlayActivity is
        // opened at that run's top id.
        Task first = new TaskController(app).runChecklist(checklistFrom("moving-house").getExtId(), "Move");
        Intent intent = new Intent(app, PlayActivity.class);
        intent.putExtra("EXTRA_DESTINATION", first.getTopId());
        // Robolectric.buildActivity is used here, keeping the controller so the test can later
        // pause, stop and destroy the screen.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        final PlayActivity play = controller.get();
        waitFor("the questions", rowCount(play, 8));
        assertEquals("Change address", text(rows(play).get(3), R.id.title));
        rows(play).get(3).findViewById(R.id.check).performClick();
        assertEquals(play.getString(R.string.page_play_check_on_check), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(play, 3));

        // Before each answer the parent is checked to be still open, so it can only close after
        // the third child is answered.
        for (int row = 4; row <= 6; row++)
        {
            assertFalse(checked(play, 3));
            rows(play).get(row).findViewById(R.id.check).performClick();
            waitFor("row " + row + " answered", checkedRow(play, row));
        }
        waitFor("the parent closed", checkedRow(play, 3));
        // Clicking an answered child clears it, and the parent must follow.
        rows(play).get(5).findViewById(R.id.check).performClick();
        waitFor("the parent reopened", () -> !checked(play, 5) && !checked(play, 3));
        // Leaving lets go of the list's rows.
        controller.pause().stop().destroy();
        // After destroy the adapter, read through the screen's listView field, reports no items.
        assertEquals(0, play.listView.getAdapter().getItemCount());
    }

    /**
     * A run id with no stored run must give an empty result list, with no exception thrown on any
     * thread.
     */
    @Test
    public void theResultOfARunNoLongerStoredLoadsWithoutACrash() throws Exception
    {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is replaced so that an exception on a background thread is recorded
        // instead of lost. The finally block puts the old handler back for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try
        {
            Intent intent = new Intent(app, RunResultActivity.class).putExtra("checklist", checklistFrom("welcome-1")).putExtra("runId", 4242L);
            RunResultActivity result = launch(RunResultActivity.class, intent);
            CountDownLatch loaded = new CountDownLatch(1);
            // AsyncTask's serial executor runs its tasks one at a time in submission order. This
            // countDown therefore runs only after whatever the screen queued there before it.
            AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            // The short sleep and the main looper idle let any result posted back to the main
            // thread run, so a crash there is also caught.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // Comparing the list's text to "[]" makes a failure print every recorded exception.
            assertEquals("[]", crashes.toString());
            assertEquals(0, result.list.size());
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * A choice meta parses only with a success key and values that each carry slug, name and
     * color. The three inputs lacking one of these, and null itself, give null.
     */
    @Test
    public void choiceMetaNeedsEveryValueField()
    {
        QMeta meta = QMetaParser.parse("{\"success\":\"y\",\"values\":[{\"slug\":\"y\",\"name\":\"Yes\",\"color\":\"#2E7D32\"},"
                + "{\"slug\":\"n\",\"name\":\"No\",\"color\":\"#C62828\"}]}");
        assertEquals(2, meta.getValues().size());
        assertEquals("n", meta.getValues().get(1).getSlug());
        assertEquals("No", meta.getValues().get(1).getName());
        // This input differs from the first only by the missing color, so null here shows that
        // color is required.
        assertNull(QMetaParser.parse("{\"success\":\"y\",\"values\":[{\"slug\":\"y\",\"name\":\"Yes\"}]}"));
        // No success key and an empty values list.
        assertNull(QMetaParser.parse("{\"values\":[]}"));
        assertNull(QMetaParser.parse(null));
    }

    /**
     * Two card screens for two checklists from the same template. The browser is added only after
     * both are up, and the card click must open a custom tab in it. Sending the tab's bookmark
     * PendingIntent adds the page to the first checklist, and the second screen's PendingIntent
     * names its own checklist.
     */
    @Test
    public void withABrowserOfferingCustomTabsACardOpensThereAndItsBookmarkAddsThePage() throws Exception
    {
        Task checklist = checklistFrom("moving-house");
        Intent intent = new Intent(app, WizardCards.class);
        intent.putExtra(WizardCards.PARAMETER_TASK, checklist);
        WizardCards cards = launch(WizardCards.class, intent);
        waitFor("the campaigns", rowCount(cards, 1));
        // A second customization of the same template gives a separate checklist id, so the two
        // screens' bookmarks can be told apart.
        Task other = checklistFrom("moving-house");
        WizardCards second = launch(WizardCards.class, new Intent(app, WizardCards.class).putExtra(WizardCards.PARAMETER_TASK, other));
        waitFor("the campaigns", rowCount(second, 1));
        // A browser offering custom tabs, installed once the screens are up (so none is bound).
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // For ShadowPackageManager to treat the package as a browser, it needs the activity
        // registered with a default-category VIEW filter for http.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        // A service answering CustomTabsService's connection action is what marks the package as
        // offering custom tabs.
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        // Clicking the first card starts a VIEW intent aimed at that package, with the template's
        // page as its data.
        rows(cards).get(0).performClick();
        Intent tab = shadowOf(cards).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals("http://127.0.0.1:8642/t/moving-house", tab.getDataString());

        // The tab's action button bundle holds the bookmark PendingIntent. Sending it with another
        // page as data acts like pressing the button on that page.
        PendingIntent bookmark = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)
                .getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        String page = "http://127.0.0.1:8642/t/welcome-1";
        bookmark.send(app, 0, new Intent().setData(Uri.parse(page)));
        waitFor("the bookmark confirmed", () -> app.getString(R.string.page_wizard_bookmarked).equals(ShadowToast.getTextOfLatestToast()));
        // The bookmarked page becomes a subtask of the first checklist, named after the page's URL
        // with its first letter capitalised.
        assertNotNull(new TaskController(app).getTreeChecklist(checklist.getId(), 1).getSubTask("Http://127.0.0.1:8642/t/welcome-1"));
        cards.onBackPressed();
        assertEquals(1025, shadowOf(cards).getResultCode());

        // the same card for another checklist bookmarks into that one
        rows(second).get(0).performClick();
        PendingIntent secondBookmark = shadowOf(second).getNextStartedActivity().getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)
                .getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        // The saved intent behind the second screen's PendingIntent carries the second checklist's
        // id, so each bookmark goes to the checklist whose card was clicked.
        assertEquals(other.getId(), shadowOf(secondBookmark).getSavedIntent().getLongExtra("com.norrilia.android.ACTION_TASK_ID", 0));
    }

    /**
     * The run dialog's name field, help button and positive button must all still work after Main
     * is recreated.
     */
    @Test
    public void aRecreatedRunDialogKeepsItsNameItsHelpAndItsRun() throws Exception
    {
        Main main = openChecklist(checklistFrom("moving-house").getId());
        shadowOf(main).clickMenuItem(R.id.menu_run);
        // The suggested name is read before recreation, so it can be compared with the restored
        // dialog and looked up on the server.
        String name = ((EditText) dialog(main, "RunChecklistDialog").getDialog().findViewById(R.id.text)).getText().toString();
        main.recreate();
        // Idling lets the fragment manager show the restored dialog again after recreate.
        ShadowLooper.idleMainLooper();
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(name, ((EditText) restored.findViewById(R.id.text)).getText().toString());
        restored.findViewById(R.id.menu_help).performClick();
        // Help starts an activity from the application context; only that some activity was
        // started is checked.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // serverView is fetched again on each check until the server holds a task with the
        // dialog's name.
        waitFor("the run's copy", () -> serverTask(serverView(), name) != null);
    }

    /** RunController's recount and then RunsActivity's load: the load sees the new counts. */
    @Test
    public void backgroundTasksRunInTheOrderTheyWereStarted() throws Exception
    {
        // StringBuffer's methods are synchronized, so appends made on the worker threads are
        // visible to the polling check.
        StringBuffer order = new StringBuffer();
        new ChecklistAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... none)
            {
                try
                {
                    // The first task sleeps, so that if the two ran in parallel the second would
                    // append first and the order would come out reversed.
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    // doInBackground cannot throw checked exceptions, so an interruption is
                    // rethrown as an unchecked one.
                    throw new IllegalStateException(e);
                }
                order.append("recount ");
                return null;
            }
        }.startTask();
        new ChecklistAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... none)
            {
                order.append("load");
                return null;
            }
        }.startTask();
        // Waiting on the total length ends the wait once both appends are done, whatever their
        // order. The assert that follows then catches a wrong order.
        waitFor("both tasks", () -> order.length() == "recount load".length());
        assertEquals("recount load", order.toString());
    }

    /**
     * Without a destination extra, the question player finishes during setup, and tearing it down
     * afterwards must not throw.
     */
    @Test
    public void theQuestionPlayerWithoutAChecklistClosesCleanly()
    {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, new Intent()).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
