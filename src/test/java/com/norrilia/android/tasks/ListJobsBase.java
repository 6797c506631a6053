/*
 * Base of the list tests that drive Main under Robolectric and check the outcome against a local
 * HTTP server. A subclass calls login first, which sets main and controller. After that, checklist
 * and openChecklist build lists through the controller and wait until the server holds them, with
 * waitServer running the sync work inline. The static helpers find rows in the drawer and content
 * lists after forcing a layout pass, and pick items from toolbar, action-mode and row popup menus
 * and from dialogs. server, full, serverTask and children read the account back as JSON trees,
 * using the logged-in user's token.
 */
package com.norrilia.android.tasks;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Main;
import com.norrilia.android.api.sync.SyncLatestService;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up of the list tests: a user logged in through the app's own code, checklists made by its
 * controller, the screens and the replacement server. The test stands in for the job scheduler:
 * the sync job the app enqueues runs while the test waits for the server.
 */
public abstract class ListJobsBase extends AppTestBase
{
    /**
     * Application context, set before each test; waitServer reaches the job scheduler through it.
     */
    protected Context app;
    /**
     * Null until login runs, so every helper that reads main, the drawer or the content list needs
     * login first.
     */
    protected Main main;
    protected TaskController controller;

    /**
     * Runs before each test. The static fields cleared here outlive a single test in the same
     * process, so a welcome task or an advanced-mode choice left by one test would otherwise shape
     * the next test's lists and menus.
     */
    @Before
    public void resetStatics()
    {
        app = RuntimeEnvironment.getApplication();
        ChecklistApp.clearWelcomeTask();
        ChecklistBaseFragment.advancedMode = null;
    }

    protected void login() throws Exception
    {
        main = logInOnScreen("sam@example.com", "Sam Lee");
        controller = new TaskController(main);
    }

    /** A checklist with the tasks in that order, sent to the server. */
    protected Task checklist(String name, String... tasks) throws Exception
    {
        // Parent null and position 0 make a top-level list. Each task then gets its index as its
        // position, so the given order holds: ("Chores", "A", "B") puts A at 0 and B at 1.
        Task list = controller.add(null, name, 0, true);
        for (int i = 0; i < tasks.length; i++)
        {
            controller.add(list, tasks[i], i, true);
        }
        // The null check comes first because children dereferences serverTask's result without a
        // check. The size check waits until every task has reached the server, not just the list.
        waitServer(name + " on the server", () -> serverTask(name) != null && children(name).size() == tasks.length);
        // Posted once the server holds the list, so the drawer can show its row before
        // openChecklist looks for it.
        changed();
        // Reads the list again by id at Task.UNLIMITED_LEVELS instead of returning the object add
        // gave, so callers can reach its tasks with getSubTask, as smartListsAndBoards does.
        return controller.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS);
    }

    /** Tells the screens that tasks changed, as the controllers' callers do. */
    protected static void changed()
    {
        BusProvider.getInstance().post(new TaskChangedEvent());
    }

    protected void openChecklist(String name, String... tasks) throws Exception
    {
        checklist(name, tasks);
        click(waitRow(this::drawer, name));
        // Needs at least one task name; the first task's row shows that the checklist's content is
        // on screen.
        waitRow(this::content, tasks[0]);
    }

    protected RecyclerView drawer()
    {
        // Both panes hold a view with id listView, so the lookup is scoped to the drawer's
        // container to get the right one.
        return (RecyclerView) main.findViewById(R.id.nav_container).findViewById(R.id.listView);
    }

    protected RecyclerView content()
    {
        return (RecyclerView) main.findViewById(R.id.content_container).findViewById(R.id.listView);
    }

    /** The row of a list that shows the text as its title, name or file name, or null. */
    protected static View row(ViewGroup list, String text)
    {
        // The child count is read after a fresh layout pass, so rows bound since the last frame
        // are included. A row matches when it is visible and one of the four text ids shows
        // exactly the text; the topmost match wins.
        for (int i = 0; i < layout(list).getChildCount(); i++)
        {
            for (int id : new int[] {R.id.title, R.id.taskTitle, R.id.name, R.id.filename})
            {
                View title = list.getChildAt(i).findViewById(id);
                if (title instanceof TextView && list.getChildAt(i).getVisibility() == View.VISIBLE
                        && text.equals(((TextView) title).getText().toString()))
                {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    protected static View waitRow(Supplier<ViewGroup> list, String text) throws Exception
    {
        // The supplier is called again on each check, since the list view itself can change when a
        // screen is replaced.
        waitFor("a row '" + text + "'", () -> list.get() != null && row(list.get(), text) != null);
        return row(list.get(), text);
    }

    /** The titles of the task rows shown, top to bottom. */
    protected static List<String> titles(ViewGroup list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < layout(list).getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // Only visible rows holding a menu view count as task rows; rows without one are left
            // out.
            if (row.findViewById(R.id.menu) != null && row.getVisibility() == View.VISIBLE)
            {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    protected static ViewGroup layout(ViewGroup view)
    {
        View root = view.getRootView();
        // Measures the whole window exactly at its current size and lays it out at its current
        // bounds, so lists attach child views for adapter changes made since the last layout. The
        // same view is returned so callers can chain.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        return view;
    }

    protected static void click(View row)
    {
        // Clicks the row's title view when it has one, otherwise the row itself.
        View title = row.findViewById(R.id.title);
        (title != null ? title : row).performClick();
    }

    /** Picks a shown item of a menu, as a tap on it does. */
    protected static void pick(Menu menu, int itemId) throws Exception
    {
        MenuItem item = menu.findItem(itemId);
        // Fails here when the item is absent or hidden, rather than letting
        // performIdentifierAction return false unnoticed.
        assertTrue("the menu offers the item", item != null && item.isVisible());
        menu.performIdentifierAction(itemId, 0);
        // The condition is already true, so the wait ends at its first check; the call is made
        // only for the steps waitFor takes before that check.
        waitFor("the menu action", () -> true);
    }

    protected static void menu(Activity activity, int itemId) throws Exception
    {
        waitFor("the toolbar menu", () -> true);
        pick(find(activity.getWindow().getDecorView(), Toolbar.class).getMenu(), itemId);
    }

    /** Picks an item of the multi-select action bar. */
    protected void actionMenu(int itemId) throws Exception
    {
        // In action mode the multi-select bar is an ActionBarContextView, and its items live in
        // the ActionMenuView inside it.
        pick(find(find(main.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu(), itemId);
    }

    /** Opens a row's "⋮" menu and picks the item. */
    protected static void popup(View row, int itemId) throws Exception
    {
        row.findViewById(R.id.menu).performClick();
        // Robolectric records the popup window the click opened. Its items form a ListView whose
        // adapter entries are MenuItems, scanned below for the id.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(window.getContentView(), ListView.class);
        int i = 0;
        while (i < items.getAdapter().getCount() && ((MenuItem) items.getAdapter().getItem(i)).getItemId() != itemId)
        {
            i++;
        }
        assertTrue("the row menu offers the item", i < items.getAdapter().getCount());
        // No row view is passed; only the position, which also serves as the id, reaches the
        // listener.
        items.performItemClick(null, i, i);
        window.dismiss();
        waitFor("the menu action", () -> true);
    }

    protected static AlertDialog dialog() throws Exception
    {
        // Waits until the latest dialog both exists and is showing; the cast expects a support
        // AlertDialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog shown. */
    protected static void button(int which) throws Exception
    {
        dialog().getButton(which).performClick();
        waitFor("the dialog to close", () -> true);
    }

    protected static void ok() throws Exception
    {
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** A finished screen's result reaches its caller, if that started it for a result. */
    protected static void returnResult(Activity from, Activity to) throws Exception
    {
        assertTrue(from.isFinishing());
        ShadowActivity.IntentForResult started;
        // Drains the caller's recorded starts until one whose intent matches the finished screen's
        // by filterEquals, which compares action, data, type, class, package and categories but
        // not extras. Starts passed over are dropped.
        while ((started = shadowOf(to).getNextStartedActivityForResult()) != null && !started.intent.filterEquals(from.getIntent()))
        {
        }
        // A negative request code means the screen was not started for a result. If no start
        // matched at all, nothing is delivered.
        if (started != null && started.requestCode >= 0)
        {
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        }
        waitFor("the result handled", () -> true);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T find(View view, Class<T> type)
    {
        // Preorder depth-first search: the view itself is tested first, then each child subtree in
        // order. It stops at the first match and returns null if there is none.
        T found = type.isInstance(view) ? (T) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    /** The callback the list's ItemTouchHelper drives on a long press or a swipe. */
    protected static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception
    {
        // ItemTouchHelper keeps its Callback in a private field, read here by reflection. The
        // helper is found among the list's item decorations, since attaching it to a RecyclerView
        // adds it as one.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        for (int i = 0; i < list.getItemDecorationCount(); i++)
        {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper)
            {
                return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
            }
        }
        return null;
    }

    /** Waits for the server, running the sync job whenever the app has enqueued one. */
    protected void waitServer(String what, Callable<Boolean> condition) throws Exception
    {
        waitFor(what, () ->
        {
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Checked on every poll. A pending job with this id is cancelled so the scheduler no
            // longer holds it, and the protected onHandleWork then runs inline on a
            // Robolectric-built service before the condition is read. Each poll runs at most one
            // sync.
            if (scheduler.getPendingJob(3218) != null)
            {
                scheduler.cancel(3218);
                Method work = SyncLatestService.class.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                work.invoke(Robolectric.setupService(SyncLatestService.class), new Intent(app, SyncLatestService.class));
            }
            return condition.call();
        });
    }

    protected static JsonNode server(String method, String path, String form, String token) throws Exception
    {
        // Plain HTTP to the local server. A status of 400 or above makes getInputStream throw, so
        // a failed call ends the test with an IOException.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8642" + path).openConnection();
        http.setRequestMethod(method);
        if (token != null)
        {
            // Only authenticated endpoints get a bearer token; the sign-up and token calls pass
            // null.
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (form != null)
        {
            // The form is written as the raw body, so callers pass it already URL-encoded.
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Callers read the tree with path, which yields a missing node instead of null.
        return new ObjectMapper().readTree(http.getInputStream());
    }

    protected String token()
    {
        return User.getInstance(app).getToken().getAccessToken();
    }

    /** The user's account as the server has it. */
    protected JsonNode full() throws Exception
    {
        return server("GET", "/rest/v1/users/full", null, token());
    }

    /** The user's task of this name on the server, or null. */
    protected JsonNode serverTask(String name) throws Exception
    {
        // findParents collects every object that has a name field, at any depth under tasks, so
        // nested tasks are found too; the first exact match wins.
        for (JsonNode task : full().path("tasks").findParents("name"))
        {
            if (name.equals(task.path("name").asText()))
            {
                return task;
            }
        }
        return null;
    }

    protected List<String> children(String name) throws Exception
    {
        List<String> names = new ArrayList<>();
        // The named task's children sit in a nested tasks array inside its tasks node. A missing
        // level yields an empty list, but an unknown name throws, because serverTask returns null.
        for (JsonNode child : serverTask(name).path("tasks").path("tasks"))
        {
            names.add(child.path("name").asText());
        }
        return names;
    }
}
