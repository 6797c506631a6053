/*
 * Drives the runs list, the task player, the run result, the question player and the wizard from
 * their screens under Robolectric, then checks what the replacement server holds. Each test opens
 * a checklist made from a template, taps menu items, buttons and dialog buttons, and takes the
 * next started activity with next(). Results that appear later are awaited with waitFor on a
 * condition, and runSyncJob pushes local changes before serverView() returns the server's data as
 * JSON for serverTask to search by name. Results of a finished screen are handed back by hand with
 * receiveResult.
 */
package com.norrilia.android.runs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.DAO.DatabaseManager;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.PlayerActivity;
import com.norrilia.android.activities.RunResultActivity;
import com.norrilia.android.activities.RunsActivity;
import com.norrilia.android.activities.Wizard;
import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.utils.DefaultNameHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job of the runs, the two players and the wizard, from the screen, against the
 * replacement server.
 */
public class RunsJobsTest extends RunsTestBase
{
    @Test
    public void runsOfAChecklistAreListedStartedAndDeletedBySwipe() throws Exception
    {
        Main main = openChecklist(checklistFrom("welcome-1").getId());
        shadowOf(main).clickMenuItem(R.id.menu_runs);
        final RunsActivity runs = (RunsActivity) next(main);
        // A checklist with no runs yet shows an empty list and hides the previousRuns view.
        assertEquals(0, rows(runs).size());
        assertEquals(View.GONE, runs.findViewById(R.id.previousRuns).getVisibility());

        // open_tasks is clicked before the run starts, so the player is expected to get openTasks
        // set to true.
        click(runs, R.id.open_tasks);
        click(runs, R.id.menu_run);
        PlayerActivity player = (PlayerActivity) next(runs);
        assertTrue(player.getIntent().getBooleanExtra("openTasks", false));
        showsTask(player, "Apples");
        toolbarItem(player, R.id.menu_exit);
        assertTrue(player.isFinishing());
        // Robolectric does not deliver a finished activity's result on its own, so the player's
        // result code is passed to the runs screen here before the list can show the new run.
        shadowOf(runs).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), null);
        waitFor("the new run listed", () -> rows(runs).size() == 1);
        assertEquals(View.VISIBLE, runs.findViewById(R.id.previousRuns).getVisibility());
        assertEquals(runs.getString(R.string.runs_run_you), text(rows(runs).get(0), R.id.runner));
        // Only after the sync job does the server hold the run, with openTasks set.
        runSyncJob();
        JsonNode sent = serverView().path("runs").path("runs");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).path("openTasks").asBoolean());

        RecyclerView list = (RecyclerView) runs.findViewById(R.id.listView);
        swipeLeft(list, 0);
        // The swipe only asks for confirmation; the run stays listed until the positive button.
        assertEquals(1, runs.list.size());
        button((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(runs).size());
        assertEquals(View.GONE, runs.findViewById(R.id.previousRuns).getVisibility());
        runSyncJob();
        // A second sync sends the delete, leaving the server with no runs.
        assertEquals(0, serverView().path("runs").path("runs").size());
    }

    @Test
    public void playerStepsMarksAndNotesAndTheServerGetsTheResults() throws Exception
    {
        Task checklist = checklistFrom("welcome-1");
        Intent intent = new Intent(app, PlayerActivity.class);
        intent.putExtra("checklist", checklist);
        // The player is launched straight with the checklist as an extra, so no runs screen is
        // involved.
        PlayerActivity player = launch(PlayerActivity.class, intent);
        showsTask(player, "Apples");
        // The first task has no previous one, so that button is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.menu_prev).getVisibility());
        click(player, R.id.menu_ok);
        showsTask(player, "Tomatoes");
        click(player, R.id.menu_nok);
        showsTask(player, "Salad");
        // Going back to Tomatoes shows its earlier nok mark still selected.
        click(player, R.id.menu_prev);
        showsTask(player, "Tomatoes");
        assertTrue(player.findViewById(R.id.menu_nok).isSelected());
        click(player, R.id.menu_notes);
        DialogFragment notes = dialog(player, "PlayNotesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.text)).setText("Two bruised");
        button(notes, DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.findViewById(R.id.menu_notes).isSelected());
        click(player, R.id.menu_next);
        showsTask(player, "Salad");
        toolbarItem(player, R.id.menu_exit);
        assertTrue(player.isFinishing());

        runSyncJob();
        // Apples is the first task in the tree's order and Tomatoes the one after it; the sent
        // tasks are matched to them by external id.
        Task apples = new TaskController(app).getTreeChecklist(checklist.getId(), Task.UNLIMITED_LEVELS).next();
        StringBuilder sent = new StringBuilder();
        for (JsonNode task : serverView().path("runs").path("runs").get(0).path("tasks"))
        {
            sent.append(task.path("taskId").asText().equals(apples.getExtId()) ? "Apples" : task.path("taskId").asText().equals(apples.next().getExtId()) ? "Tomatoes" : "?")
                    .append(' ').append(task.path("result").asInt()).append(' ').append(task.path("notes").asText()).append("; ");
        }
        // Ok is sent as 0 and nok as -1; Apples carries notes as a JSON null, which Jackson's
        // asText prints as null, and Salad, reached but never marked, is not sent.
        assertEquals("Apples 0 null; Tomatoes -1 Two bruised; ", sent.toString());
    }

    @Test
    public void runResultShowsCountsShareAndOneRowPerTask() throws Exception
    {
        Task checklist = checklistFrom("welcome-1");
        Task tree = new TaskController(app).getTreeChecklist(checklist.getId(), Task.UNLIMITED_LEVELS);
        RunController controller = new RunController(app);
        // The run is built through RunController instead of the player, its total taken from the
        // tree's countRunTasks.
        Run run = controller.add(checklist.getId(), false);
        controller.updateTotalTasks(run.getId(), tree.countRunTasks());
        Task apples = tree.next();
        run.updateTask(controller.markResult(run, apples, 0));
        run.updateTask(controller.markResult(run, apples.next(), -1));
        run.updateTask(controller.updateNotes(run, apples.next(), "Two bruised"));
        final long runId = run.getId();
        // The stored counters are read back until they show one ok, one nok and one note.
        waitFor("the counters", () ->
        {
            Run stored = new RunController(app).loadRun(runId);
            return stored.getOk() == 1 && stored.getNok() == 1 && stored.getNotes() == 1;
        });

        Main main = openChecklist(checklist.getId());
        shadowOf(main).clickMenuItem(R.id.menu_runs);
        RunsActivity runs = (RunsActivity) next(main);
        waitFor("the run listed", rowCount(runs, 1));
        rows(runs).get(0).findViewById(R.id.view).performClick();
        RunResultActivity result = (RunResultActivity) next(runs);
        // One row per task of the checklist, seven in all.
        waitFor("the result rows", rowCount(result, 7));
        assertEquals("Weekly groceries", text(result, R.id.checklistName));
        assertEquals("1", text(result, R.id.ok));
        assertEquals("1", text(result, R.id.nok));
        assertEquals("1", text(result, R.id.notes));
        // Two of seven tasks marked is 28.57 percent, shown as 28%, so the fraction is cut rather
        // than rounded.
        assertEquals("28%", text(result, R.id.completed));
        List<View> rows = rows(result);
        StringBuilder shown = new StringBuilder();
        for (View row : rows)
        {
            // A row shows the ok mark, the nok mark, or neither; its notes view is visible only
            // for a task with notes.
            int mark = row.findViewById(R.id.ok).getVisibility() == View.VISIBLE ? R.id.ok
                    : row.findViewById(R.id.nok).getVisibility() == View.VISIBLE ? R.id.nok : R.id.empty;
            shown.append(text(row, R.id.name)).append(mark == R.id.ok ? " ok" : mark == R.id.nok ? " nok" : " -");
            if (row.findViewById(R.id.notes).getVisibility() == View.VISIBLE)
            {
                shown.append(" (").append(text(row, R.id.notes)).append(')');
            }
            shown.append("; ");
        }
        assertEquals("Apples ok; Tomatoes nok (Two bruised); Salad -; Bread -; Milk -; Coffee -; Washing-up liquid -; ",
                shown.toString());
    }

    @Test
    public void runAsACopyOpensTheServersCopyInTheQuestionPlayer() throws Exception
    {
        Main main = openChecklist(checklistFrom("moving-house").getId());
        shadowOf(main).clickMenuItem(R.id.menu_run);
        DialogFragment dialog = dialog(main, "RunChecklistDialog");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.text);
        // The run dialog is expected to offer the name DefaultNameHelper makes from the
        // checklist's name.
        String defaultName = DefaultNameHelper.generateDefaultName("Moving house");
        assertEquals(defaultName, name.getText().toString());
        button(dialog, DialogInterface.BUTTON_POSITIVE);

        PlayActivity play = (PlayActivity) next(main);
        // Eight rows: the copy's own name first, then its questions.
        waitFor("the copy's questions", rowCount(play, 8));
        assertEquals(defaultName, text(rows(play).get(0), R.id.title));
        assertEquals("Book a moving van", text(rows(play).get(1), R.id.title));
        JsonNode copy = serverTask(serverView(), defaultName);
        assertNotNull(copy);
        // The server's copy keeps the question types, and its first question's id is the external
        // id of the first task under the player's EXTRA_DESTINATION, so the player shows the
        // server's copy.
        assertEquals("check", copy.path("tasks").path("tasks").get(0).path("qType").asText());
        assertEquals(copy.path("tasks").path("tasks").get(0).path("id").asText(),
                new TaskController(app).getTreeChecklist(play.getIntent().getLongExtra("EXTRA_DESTINATION", 0), Task.UNLIMITED_LEVELS).next().getExtId());
    }

    @Test
    public void questionPlayerStoresAndSendsEachAnswer() throws Exception
    {
        // The template is run as a copy named Kitchen check, and its top id becomes the player's
        // destination.
        Task first = new TaskController(app).runChecklist(checklistFrom("kitchen-inspection").getExtId(), "Kitchen check");
        // a choice color that Android does not know
        DatabaseManager.getInstance().openDatabase().execSQL("update task set qMeta = replace(qMeta, '#2E7D32', 'orange')");
        // The openDatabase above is paired with this closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
        Intent intent = new Intent(app, PlayActivity.class);
        intent.putExtra("EXTRA_DESTINATION", first.getTopId());
        final PlayActivity play = launch(PlayActivity.class, intent);
        waitFor("the questions", rowCount(play, 4));
        View choice = rows(play).get(1);
        assertEquals("Fridge below 5 degrees", text(choice, R.id.title));
        assertEquals("OK", text(choice, R.id.choice0));
        assertEquals("Not OK", text(choice, R.id.choice1));
        // The question has two choices, so the third view is hidden.
        assertEquals(View.GONE, choice.findViewById(R.id.choice2).getVisibility());
        // With the color replaced, the first choice is expected in the theme's accent color.
        assertEquals(play.getColorFilter(R.attr.colorAccent), ((ColorDrawable) choice.findViewById(R.id.choice0).getBackground()).getColor());

        choice.findViewById(R.id.choice0).performClick();
        // Picking one choice greys the other out with play_choice_disabled.
        waitFor("the choice answered", () ->
        {
            View row = rows(play).get(1);
            return ((ColorDrawable) row.findViewById(R.id.choice1).getBackground()).getColor()
                    == play.getResources().getColor(R.color.play_choice_disabled);
        });
        // Row 0 is the checklist itself: checking it by hand is refused with a toast and leaves it
        // unchecked.
        rows(play).get(0).findViewById(R.id.check).performClick();
        assertEquals(play.getString(R.string.page_play_check_on_check), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(play, 0));

        rows(play).get(2).findViewById(R.id.check).performClick();
        waitFor("the check answered", checkedRow(play, 2));
        rows(play).get(2).findViewById(R.id.notesToggler).performClick();
        DialogFragment notes = dialog(play, "ANotesDialog");
        ((EditText) notes.getDialog().findViewById(R.id.text)).setText("Wiped twice");
        button(notes, DialogInterface.BUTTON_POSITIVE);
        waitFor("the answer notes shown", () -> "Wiped twice".equals(text(rows(play).get(2), R.id.aNotes)));
        rows(play).get(3).findViewById(R.id.check).performClick();
        // Answering the last of the three questions checks row 0 without a tap on it.
        waitFor("the checklist closed by its last answer", checkedRow(play, 0));

        runSyncJob();
        JsonNode copy = serverTask(serverView(), "Kitchen check");
        // On the server a choice answer holds ok and a check holds x, with notes kept in aNotes.
        assertEquals("ok", serverTask(copy, "Fridge below 5 degrees").path("aValue").asText());
        assertEquals("x", serverTask(copy, "Work surfaces cleaned").path("aValue").asText());
        assertEquals("Wiped twice", serverTask(copy, "Work surfaces cleaned").path("aNotes").asText());
        assertEquals("x", serverTask(copy, "Hand-wash basin stocked").path("aValue").asText());
    }

    @Test
    public void wizardFindsCampaignsChangesTheSearchAndBookmarksAPage() throws Exception
    {
        Task checklist = checklistFrom("moving-house");
        Main main = openChecklist(checklist.getId());
        shadowOf(main).clickMenuItem(R.id.menu_wizard);
        final WizardCards cards = (WizardCards) next(main);
        waitFor("the campaigns", rowCount(cards, 1));
        assertEquals("Moving soon?", text(rows(cards).get(0), R.id.title));

        shadowOf(cards).clickMenuItem(R.id.search);
        DialogFragment search = dialog(cards, "WizardDialog");
        EditText text = (EditText) search.getDialog().findViewById(R.id.text);
        // The search dialog starts with the checklist's name.
        assertEquals("Moving house", text.getText().toString());
        text.setText("packing");
        // Searching for packing replaces the list with a single different campaign.
        button(search, DialogInterface.BUTTON_POSITIVE);
        waitFor("the new campaigns", () ->
        {
            List<View> rows = rows(cards);
            return rows.size() == 1 && "Pack for your next trip".equals(text(rows.get(0), R.id.title));
        });

        rows(cards).get(0).performClick();
        Wizard wizard = (Wizard) next(cards);
        WebView web = (WebView) wizard.findViewById(R.id.browser);
        // Opening the card loads its page in the wizard's web view.
        assertEquals("http://127.0.0.1:8642/t/welcome-2", web.getUrl());
        String page = "http://127.0.0.1:8642/t/moving-house";
        // Calling the web view client as a link tap would moves the wizard to this page, which the
        // bookmark then records, as the final server check shows.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page);
        toolbarItem(wizard, R.id.bookmark);
        assertEquals(wizard.getString(R.string.page_wizard_bookmarked), ShadowToast.getTextOfLatestToast());
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        // The wizard's result code and intent go back to the cards screen by hand.
        shadowOf(cards).receiveResult(wizard.getIntent(), shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        cards.onBackPressed();
        // With a page bookmarked, the cards screen finishes with result code 1025 and the
        // bookmarked extra set.
        assertEquals(1025, shadowOf(cards).getResultCode());
        assertTrue(shadowOf(cards).getResultIntent().getBooleanExtra(WizardCards.PARAMETER_BOOKMARKED, false));
        // A later visit without a bookmark reports none.
        shadowOf(main).clickMenuItem(R.id.menu_wizard);
        WizardCards again = (WizardCards) next(main);
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());

        // The bookmark reaches the server only with this sync.
        runSyncJob();
        // The page is added under the checklist; a task's name starts with a capital.
        assertNotNull(serverTask(serverTask(serverView(), "Moving house"), "Http://127.0.0.1:8642/t/moving-house"));
    }
}
