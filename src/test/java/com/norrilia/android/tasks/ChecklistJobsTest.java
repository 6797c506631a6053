/*
 * Tests checklist and task actions as the user performs them in `Main` under Robolectric, checking
 * each change on the server after `sync()` has sent it. `onServer` fetches the user's full task
 * tree and flattens it for a search by name. `find` and `count` walk the view tree for shown text
 * views, `row` climbs to a list row, and `tap` climbs to the nearest clickable view. `menu`,
 * `popup`, `pick` and `press` drive menus and dialogs, and `returnTo` hands an activity result
 * back. Each action idles the main looper so that later lookups see a settled UI. `loggedIn` has
 * to come first, because the seeded checklists it waits for are what most tests open.
 */
package com.norrilia.android.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.BrowseTemplates;
import com.norrilia.android.activities.Login;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.fragments.BoardFragment;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.fragments.SmartlistFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.views.dialogs.AddChecklistDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checklist and task jobs as the user runs them in Main, each change checked on the replacement
 * server after the sync queue has sent it. The static helpers are shared with ReminderJobsTest.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class ChecklistJobsTest extends AppTestBase
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers an account through UserController, then logs in on the Login screen; returns the
     * Main it opens, with the drawer loaded.
     */
    static Main loggedIn() throws Exception
    {
        // `advancedMode` is a static field, so it is reset before each login to keep a value set
        // by an earlier test in the same run from carrying over.
        ChecklistBaseFragment.advancedMode = null;
        final Main main = logInOnScreen("jane@example.com", "Jane Doe");
        // The wait ends once the drawer shows a checklist seeded by the login; the `sync` call
        // then drains the job that the login queued.
        waitFor("the drawer's checklists", 60, () -> find(main.findViewById(R.id.nav_container), "Weekly groceries") != null);
        sync();
        return main;
    }

    /** Runs the sync job the change queued, as the job scheduler would. */
    static void sync() throws Exception
    {
        // Each call asserts that a job is pending, so calling `sync` twice without a change in
        // between fails. The pending jobs are cancelled and the sync is run directly and
        // synchronously instead.
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertFalse("no sync was queued", scheduler.getAllPendingJobs().isEmpty());
        scheduler.cancelAll();
        assertTrue(new SyncManager(app()).runSyncLatest());
        ShadowLooper.idleMainLooper();
    }

    /** The task of that name as the server holds it (searched through the whole tree), or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> onServer(String name) throws Exception
    {
        // Reads the whole tree using the stored user's access token; a non-success response throws
        // from `getInputStream`.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/rest/v1/users/full").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + User.getInstance(app()).getToken().getAccessToken());
        Map<String, Object> full = new ObjectMapper().readValue(c.getInputStream(), Map.class);
        List<Map<String, Object>> all = new ArrayList<>();
        // The root's `"tasks"` value is a map whose own `"tasks"` entry is the list of top-level
        // tasks, and the same shape repeats in every task.
        flatten((Map<String, Object>) full.get("tasks"), all);
        // The first match in pre-order wins: after a duplication, the copy that comes earlier in
        // the tree is the one returned.
        for (Map<String, Object> task : all)
        {
            if (name.equals(task.get("name")))
            {
                return task;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void flatten(Map<String, Object> tasks, List<Map<String, Object>> into)
    {
        // Pre-order: each parent is added before its children. Each task needs a nested `"tasks"`
        // map, even an empty one, for the recursion to go on.
        for (Map<String, Object> task : (List<Map<String, Object>>) tasks.get("tasks"))
        {
            into.add(task);
            flatten((Map<String, Object>) task.get("tasks"), into);
        }
    }

    /** The shown TextView with exactly that text under root, or null. */
    static TextView find(View root, String text)
    {
        // `isShown` makes hidden views count as absent, which is how the tests see a completed
        // task disappear when completed tasks are hidden.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
        {
            return (TextView) root;
        }
        // The `instanceof` check sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The list row (child of the RecyclerView) that shows the text. */
    static View row(View root, String text)
    {
        View view = find(root, text);
        assertNotNull("no row " + text, view);
        // The text must sit inside a `RecyclerView` row, since the climb stops only at a view
        // whose parent is a `RecyclerView`.
        while (!(view.getParent() instanceof RecyclerView))
        {
            view = (View) view.getParent();
        }
        return view;
    }

    static View content(Main main)
    {
        return main.findViewById(R.id.content_container);
    }

    static View drawer(Main main)
    {
        return main.findViewById(R.id.nav_container);
    }

    /** Taps a text on screen (or the row holding it) and lets the app settle. */
    static void tap(View root, String text)
    {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        // Climbs to the nearest ancestor that has a click listener, so tapping a label triggers
        // its row's handler.
        while (!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a checklist from the drawer and waits for its list. */
    static void open(final Main main, final String name) throws Exception
    {
        tap(drawer(main), name);
        // The open checklist shows its own name in the content area, which marks that it has
        // loaded.
        waitFor(name + " opened", () -> find(content(main), name) != null);
    }

    /** Picks an entry of the toolbar menu. */
    static void menu(Main main, int id)
    {
        // The item must exist and be visible; it is then handed straight to `onMenuItemSelected`
        // with the options-panel feature.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue("menu item not offered", item != null && item.isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    /** Opens a row's "more" popup and picks an entry (through its submenu if it sits in one). */
    static void popup(View row, int id) throws Exception
    {
        row.findViewById(R.id.menu).performClick();
        ShadowLooper.idleMainLooper();
        pick(id);
    }

    static void pick(int id) throws Exception
    {
        // Reads the window manager's list of root views by reflection and takes the last one as
        // the newest window, which is the popup.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        ListView list = ListJobsBase.find(roots.get(roots.size() - 1), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            MenuItem item = (MenuItem) adapter.getItem(i);
            // The id matches either the item itself or an item whose submenu holds it. Clicking
            // such a parent opens the submenu in a new window, and the recursive call then picks
            // the id there.
            if (item != null && (item.getItemId() == id || item.hasSubMenu() && item.getSubMenu().findItem(id) != null))
            {
                list.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                if (item.getItemId() != id)
                {
                    pick(id);
                }
                return;
            }
        }
        fail("the popup offers no such entry");
    }

    /** Presses a button of the dialog on top. */
    static void press(int which)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the framework `AlertDialog` and the support library's `AlertDialog`, since
        // the app's dialogs come in both kinds.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the finished child's result back to the activity that started it, as Android would. */
    static void returnTo(Activity parent, Activity child)
    {
        // The child must already be finishing; its result code and intent are then delivered to
        // the parent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dashboardListsChecklistsAndSmartListsAndOpensEach() throws Exception
    {
        final Main main = loggedIn();
        View drawer = drawer(main);
        for (String name : new String[] {"Home", "Templates", "Settings", "Help", "Weekly groceries", "Packing list for a trip"})
        {
            assertNotNull(name, find(drawer, name));
        }
        // The seeded checklist must exist on the server and not only locally.
        assertNotNull("the checklist came from the server", onServer("Weekly groceries"));
        // The counter on the "Important" row reads 1 for the seeded data.
        assertEquals("1", ((TextView) row(drawer, "Important").findViewById(R.id.counter)).getText().toString());

        open(main, "Weekly groceries");
        assertNotNull(find(content(main), "Milk"));
        // After a checklist has been opened, a refresh of the drawer adds the "Recently viewed"
        // entry.
        drawer.findViewById(R.id.menu_refresh).performClick();
        waitFor("the recent list", () -> find(drawer(main), "Recently viewed") != null);

        tap(drawer, "Important");
        waitFor("the important list", () -> main.contentFragment instanceof SmartlistFragment
                && find(content(main), "Important tasks are marked with a flag") != null);
        // a smart list that Android restores shows the same list again
        tap(drawer, "This week");
        waitFor("this week's list", () -> ((SmartlistFragment) main.contentFragment).category == Globals.THIS_WEEK);
        // A fresh fragment built from the same arguments and saved state replaces the shown one,
        // and it must keep the `THIS_WEEK` category.
        FragmentManager fm = main.getSupportFragmentManager();
        SmartlistFragment restored = SmartlistFragment.getInstance(main.contentFragment.getArguments());
        restored.setInitialSavedState(fm.saveFragmentInstanceState(main.contentFragment));
        fm.beginTransaction().replace(R.id.content_container, restored).commitNow();
        assertEquals(Globals.THIS_WEEK, restored.category);
        tap(drawer, "Home");
        waitFor("the boards", () -> main.contentFragment instanceof BoardFragment && find(content(main), "Weekly groceries") != null);
        tap(drawer, "Templates");
        assertEquals(BrowseTemplates.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(drawer, "Settings");
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(drawer, "Help");
        // "Help" starts an activity whose `"URL"` extra points at the FAQ on the test server.
        assertEquals("http://127.0.0.1:8642/faq", shadowOf(main).getNextStartedActivity().getStringExtra("URL"));

        // Turned after a checklist and then a smartlist were picked, the screen shows the smartlist again.
        open(main, "Weekly groceries");
        tap(drawer, "Important");
        // Saving the state and building a new `Main` from it stands in for a screen rotation; the
        // smart list picked last must come back, not the checklist.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        Main turned = Robolectric.buildActivity(Main.class, main.getIntent()).setup(state).get();
        waitFor("the important list again", () -> turned.contentFragment instanceof SmartlistFragment
                && find(content(turned), "Important tasks are marked with a flag") != null);
        assertEquals(Globals.IMPORTANT, ((SmartlistFragment) turned.contentFragment).category);
    }

    @Test
    public void addChecklistRefusesAnEmptyNameAndOpensTheNewOne() throws Exception
    {
        final Main main = loggedIn();
        // The drawer's item count before the attempt; pressing OK with an empty name must leave it
        // unchanged.
        int before = ((RecyclerView) drawer(main).findViewById(R.id.listView)).getAdapter().getItemCount();
        drawer(main).findViewById(R.id.menu_add).performClick();
        ShadowLooper.idleMainLooper();
        // a second tap replaces the open dialog
        drawer(main).findViewById(R.id.menu_add).performClick();
        ShadowLooper.idleMainLooper();
        FragmentManager fm = main.getSupportFragmentManager();
        // After two taps only one `AddChecklistDialog` fragment remains.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof AddChecklistDialog).count());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(before, ((RecyclerView) drawer(main).findViewById(R.id.listView)).getAdapter().getItemCount());

        // the drawer's view is made again (and later dropped again): it still follows the changes
        Fragment nav = fm.findFragmentById(R.id.nav_container);
        // Detaching and re-attaching rebuilds the drawer's view, so the add that follows checks
        // that the new view still receives changes.
        fm.beginTransaction().detach(nav).commitNow();
        fm.beginTransaction().attach(nav).commitNow();
        drawer(main).findViewById(R.id.menu_add).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText(" Holiday ");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the new checklist opened", () -> find(content(main), "Holiday") != null && find(drawer(main), "Holiday") != null);
        sync();
        // A new checklist reaches the server with no subtasks.
        assertEquals(0, onServer("Holiday").get("subTasksCount"));
        fm.beginTransaction().detach(nav).commitNow();
    }

    @Test
    public void addTasksWithAutocompleteAndRenameTheChecklist() throws Exception
    {
        final Main main = loggedIn();
        open(main, "Packing list for a trip");
        content(main).findViewById(R.id.menu_add).performClick();
        final AddEditTask add = (AddEditTask) next(main);
        final AutoCompleteTextView input = (AutoCompleteTextView) add.findViewById(R.id.inputField);
        input.requestFocus();
        input.setText("Pa");
        // Typing "Pa" brings suggestions, with "Passport" first.
        waitFor("suggestions", () -> input.getAdapter().getCount() > 0);
        assertEquals("Passport", input.getAdapter().getItem(0));
        input.setText((String) input.getAdapter().getItem(0));
        add.findViewById(R.id.ok).performClick();
        // OK clears the field and leaves the screen open for the next entry, and the keyboard's
        // Done action adds "Sunglasses" the same way.
        assertEquals("", input.getText().toString());
        input.setText("Sunglasses");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        add.onBackPressed();
        returnTo(main, add);
        waitFor("the new tasks", () -> find(content(main), "Sunglasses") != null);
        assertNotNull(find(content(main), "Passport"));
        sync();
        Map<String, Object> checklist = onServer("Packing list for a trip");
        // The server holds 6 subtasks for the list, and "Sunglasses" sits at position 1.
        assertEquals(6, checklist.get("subTasksCount"));
        assertEquals(1, onServer("Sunglasses").get("position"));

        // Tapping the checklist's name row opens the edit screen with the current name filled in.
        tap(content(main), "Packing list for a trip");
        final AddEditTask edit = (AddEditTask) next(main);
        EditText name = (EditText) edit.findViewById(R.id.inputField);
        assertEquals("Packing list for a trip", name.getText().toString());
        name.setText("Trip to Rome");
        edit.findViewById(R.id.ok).performClick();
        returnTo(main, edit);
        waitFor("the new name", () -> find(content(main), "Trip to Rome") != null && find(drawer(main), "Trip to Rome") != null);
        sync();
        assertNotNull(onServer("Trip to Rome"));
    }

    @Test
    public void checkAndUncheckMoveAndHideCompletedAndCheckTheWholeChecklist() throws Exception
    {
        final Main main = loggedIn();
        open(main, "Weekly groceries");
        RecyclerView list = (RecyclerView) content(main).findViewById(R.id.listView);
        row(list, "Bread").findViewById(R.id.check).performClick();
        // A checked row moves to the end of the list, so its row becomes the `RecyclerView`'s last
        // child.
        waitFor("Bread moved to the end", () -> list.getChildAt(list.getChildCount() - 1) == row(list, "Bread"));
        assertTrue(((CheckBox) row(list, "Bread").findViewById(R.id.check)).isChecked());
        sync();
        assertEquals(1, onServer("Bread").get("status"));
        // On the server the checked task has status 1 and position 4.
        assertEquals(4, onServer("Bread").get("position"));

        row(list, "Bread").findViewById(R.id.check).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) row(list, "Bread").findViewById(R.id.check)).isChecked());
        sync();
        assertEquals(0, onServer("Bread").get("status"));

        final Task shown = ((ChecklistBaseFragment) main.contentFragment).currentTask;
        menu(main, R.id.menu_filter);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.hide)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The filter reload is detected by a new `currentTask` object replacing the one held
        // before.
        waitFor("the list reloaded", () -> ((ChecklistBaseFragment) main.contentFragment).currentTask != shown);
        row(content(main), "Milk").findViewById(R.id.check).performClick();
        // With completed tasks hidden, checking "Milk" removes its row from the screen.
        waitFor("Milk hidden", () -> find(content(main), "Milk") == null);
        sync();
        assertEquals(1, onServer("Milk").get("status"));

        // back on the confirmation leaves the checklist and its checkbox open
        CheckBox whole = (CheckBox) list.getChildAt(0).findViewById(R.id.check);
        whole.performClick();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(whole.isChecked());
        whole.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("all tasks hidden", () -> find(content(main), "Coffee") == null && find(content(main), "Bread") == null);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        sync();
        assertEquals(1, onServer("Weekly groceries").get("status"));
        assertEquals(1, onServer("Coffee").get("status"));
    }

    @Test
    public void importanceNotesDuplicateAndSendTo() throws Exception
    {
        final Main main = loggedIn();
        open(main, "Weekly groceries");
        View content = content(main);
        popup(row(content, "Coffee"), R.id.menu_important);
        assertTrue(row(content, "Coffee").findViewById(R.id.important).isShown());
        sync();
        // Marking a task important shows its flag and sends importance 10 to the server.
        assertEquals(10, onServer("Coffee").get("importance"));

        menu(main, R.id.menu_notes);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Shop at https://shop.example.com");
        press(DialogInterface.BUTTON_POSITIVE);
        TextView notes = find(content, "Shop at https://shop.example.com");
        // The notes are shown with the address turned into a link span.
        assertEquals("https://shop.example.com", ((Spanned) notes.getText()).getSpans(0, notes.length(), URLSpan.class)[0].getURL());
        sync();
        assertEquals("Shop at https://shop.example.com", onServer("Weekly groceries").get("notes"));

        menu(main, R.id.menu_advanced);
        press(DialogInterface.BUTTON_NEUTRAL);
        // the last row, below the name and notes rows: its copy shows, and each row's position is its place
        popup(row(content, "Washing-up liquid"), R.id.menu_duplicate);
        waitFor("the copy", () -> count(content(main), "Washing-up liquid") == 2);
        // the progress dialog counts the copied subtasks
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
        List<Task> rows = ((ChecklistBaseFragment) main.contentFragment).currentTask.getOrderedSubTasks();
        // Positions must run 0, 1, 2, … in display order after the copy is inserted.
        for (int i = 0; i < rows.size(); i++)
        {
            assertEquals(rows.get(i).getName(), i, rows.get(i).getPosition());
        }
        sync();
        // One copied row raises the server's subtask count to 6.
        assertEquals(6, onServer("Weekly groceries").get("subTasksCount"));
        // a copy with subtasks: one level deep, the list shows the rows the reopened checklist shows
        popup(row(content, "Fruit and vegetables"), R.id.menu_duplicate);
        waitFor("the copy", () -> count(content(main), "Fruit and vegetables") == 2);
        ChecklistBaseFragment shown = (ChecklistBaseFragment) main.contentFragment;
        // The list shown must match the checklist reloaded from the database with the same
        // `maxLevels`, compared as name:status strings.
        assertEquals(statuses(new TaskController(main).getTreeChecklist(shown.currentTask.getId(), shown.maxLevels)), statuses(shown.currentTask));

        menu(main, R.id.menu_send_to);
        waitFor("the share sheet", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The share sheet wraps the `SEND` intent in `EXTRA_INTENT`.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the name, the notes, a blank line, then one `"[ ] "` line per
        // task, with four spaces for each nesting level.
        assertTrue(text, text.startsWith("Weekly groceries\nShop at https://shop.example.com\n\n[ ] Fruit and vegetables\n    [ ] Apples\n"));
        assertTrue(text, text.contains("[ ] Washing-up liquid\n[ ] Washing-up liquid\n"));

        // with subtasks shown, a subtask's copy moves only its own siblings down
        Globals.saveBoolean("show_subtasks", true, main);
        open(main, "Weekly groceries");
        popup(row(content, "Apples"), R.id.menu_duplicate);
        // Three "Apples": the original, the one inside the copied "Fruit and vegetables", and the
        // new copy.
        waitFor("the copy", () -> count(content(main), "Apples") == 3);
        ChecklistBaseFragment nested = (ChecklistBaseFragment) main.contentFragment;
        // The positions shown must equal those of the checklist reloaded from the database.
        assertEquals(positions(new TaskController(main).getTreeChecklist(nested.currentTask.getId(), nested.maxLevels)), positions(nested.currentTask));
    }

    @Test
    public void checkingTheWholeChecklistSetsEverySubtaskButLeavesDeletedOnesDeleted()
    {
        TaskController tasks = new TaskController(app());
        Task list = tasks.add(null, "Chores", 0, true);
        Task dust = tasks.add(list, "Dust", 0, true);
        Task floors = tasks.add(list, "Floors", 1, true);
        tasks.add(floors, "Kitchen", 0, true);
        // "Dust" is removed before the status changes; it is absent from both reloaded trees, so
        // setting statuses does not bring it back.
        tasks.removeTask(dust);
        tasks.updateStatusToOpenRecursively(tasks.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS), 1);
        assertEquals("Floors:1 Kitchen:1 ", statuses(tasks.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS)));
        tasks.updateStatusToOpenRecursively(tasks.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS), 0);
        assertEquals("Floors:0 Kitchen:0 ", statuses(tasks.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS)));
    }

    /**
     * Builds one `"name:status "` entry per ordered subtask, each followed by a space, such as
     * `"Floors:1 Kitchen:1 "`.
     */
    static String statuses(Task tree)
    {
        StringBuilder text = new StringBuilder();
        for (Task task : tree.getOrderedSubTasks())
        {
            text.append(task.getName()).append(':').append(task.getStatus()).append(' ');
        }
        return text.toString();
    }

    /**
     * The same format as `statuses`, with the position in place of the status.
     */
    static String positions(Task tree)
    {
        StringBuilder text = new StringBuilder();
        for (Task task : tree.getOrderedSubTasks())
        {
            text.append(task.getName()).append(':').append(task.getPosition()).append(' ');
        }
        return text.toString();
    }

    static int count(View root, String text)
    {
        // Counts every shown text view with that exact text, where `find` stops at the first one;
        // hidden views add nothing.
        int n = root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            n += count(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }
}
