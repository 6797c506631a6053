/*
 * Prepares each runs test and supplies the steps the tests share. Before every test it resets two
 * static bookmark flags, registers the account and logs it in through LoginController, waiting on
 * the listener's answer. Screen helpers lay out the RecyclerView so its rows exist without a
 * window, then pick rows, checks, texts, dialogs and buttons. Server helpers fetch a token for the
 * same account, read its full data over HTTP and search it recursively. Every helper reads the app
 * field, so it assumes signIn has run first.
 */
package com.norrilia.android.runs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.PlayerActivity;
import com.norrilia.android.activities.Wizard;
import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.fragments.ChecklistFragment;
import com.norrilia.android.models.Task;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Common steps of the runs, player and wizard tests: an account registered and logged in through
 * the app's own code, a checklist made from one of the server's templates, the sync job the app
 * enqueues run as the system would, and the server's own view of the account.
 */
abstract class RunsTestBase extends AppTestBase
{
    /**
     * The same credentials serve registration, the app's login and serverView's token request, so
     * all three must match.
     */
    static final String EMAIL = "runner@example.org";
    static final String PASSWORD = "secret123";

    Application app;

    @Before
    public void signIn() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Both flags are static, so without this reset a bookmark from one test would carry over
        // into the next.
        WizardCards.isBookmarked = false;
        Wizard.isBookmarked = false;
        assertNotNull(new UserController(app).register(EMAIL, PASSWORD, "Rita Runner", "NL"));
        // A null entry means no answer yet; the listener fills it with true or false.
        final Boolean[] done = new Boolean[1];
        // LoginController needs an Activity, so a bare one built and set up by Robolectric serves
        // as its host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginController(host, new LoginController.LoginResultListener()
        {
            @Override
            public void onLoginResponseReceived(boolean success)
            {
                done[0] = success;
            }
        }).login(EMAIL, PASSWORD);
        // The wait ends on any answer, and the assert then checks it was a success, so a failed
        // login is reported as such rather than as a timeout.
        waitFor("the login", 60, () -> done[0] != null);
        assertTrue("login", done[0]);
    }

    /** The server's template, customized into a checklist of this account. */
    Task checklistFrom(String template)
    {
        // A null checklist fails here, at the template name, rather than somewhere later in the
        // test.
        Task checklist = new TemplateController(app).customizeTemplate(template);
        assertNotNull(checklist);
        return checklist;
    }

    /** Main showing the checklist, as the dashboard opens it. */
    Main openChecklist(final long checklistId) throws Exception
    {
        // The destination and type extras make Main open the checklist screen for this id.
        Intent intent = new Intent(app, Main.class);
        intent.putExtra(Main.EXTRA_DESTINATION, checklistId);
        intent.putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST);
        final Main main = launch(Main.class, intent);
        // The checklist is shown by a fragment that may be attached later. The wait therefore
        // holds until a ChecklistFragment exists and its currentTask has the requested id.
        waitFor("the checklist", () ->
        {
            ChecklistFragment fragment = checklistFragment(main);
            return fragment != null && fragment.currentTask != null && fragment.currentTask.getId() == checklistId;
        });
        return main;
    }

    /**
     * Returns the first ChecklistFragment among Main's fragments, or null if there is none yet.
     */
    static ChecklistFragment checklistFragment(Main main)
    {
        for (Object f : main.getSupportFragmentManager().getFragments())
        {
            if (f instanceof ChecklistFragment)
            {
                return (ChecklistFragment) f;
            }
        }
        return null;
    }

    /** Plays the queued commands as the sync job the app enqueued does. */
    void runSyncJob() throws Exception
    {
        // runSyncLatest runs on its own thread, and the wait ends once that thread has died. An
        // exception thrown there is not rethrown to the test.
        final Thread job = new Thread(() -> new SyncManager(app).runSyncLatest());
        job.start();
        waitFor("the sync", () -> !job.isAlive());
    }

    /** What the server holds for this account (users/full, read with its own token). */
    static JsonNode serverView() throws Exception
    {
        // The token comes from a password grant whose parameters all travel in the query string of
        // a POST. It is then sent as a bearer token to read users/full.
        String base = "http://127.0.0.1:8642";
        ObjectMapper json = new ObjectMapper();
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/oauth/token?client_id=test&grant_type=password&username="
                + URLEncoder.encode(EMAIL, "UTF-8") + "&password=" + PASSWORD).openConnection();
        login.setRequestMethod("POST");
        JsonNode token = json.readTree(login.getInputStream());
        HttpURLConnection full = (HttpURLConnection) new URL(base + "/rest/v1/users/full").openConnection();
        full.setRequestProperty("Authorization", "Bearer " + token.get("access_token").asText());
        return json.readTree(full.getInputStream());
    }

    /** The server's task of the given name, searched through the whole account. */
    static JsonNode serverTask(JsonNode node, String name)
    {
        // path() returns a missing node instead of null, so a node without tasks simply gives an
        // empty loop.
        for (JsonNode task : node.path("tasks").path("tasks"))
        {
            // The search is depth-first: a task's own subtasks are searched before its later
            // siblings, and the first match in document order wins.
            JsonNode found = name.equals(task.path("name").asText()) ? task : serverTask(task, name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    // ------------------------------------------------------------------ screen helpers

    static List<View> rows(Activity activity)
    {
        // Measuring and laying out at 480 by 4000 makes the RecyclerView bind its rows without a
        // window. Rows beyond that height are not created.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Rows still fading out after a removal are no longer in the list.
            if (list.getChildAt(i).getVisibility() == View.VISIBLE && list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION)
            {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Returns the check itself rather than its result, so waitFor can re-evaluate it, redoing the
     * layout each time.
     */
    static Callable<Boolean> rowCount(final Activity activity, final int count)
    {
        return () -> rows(activity).size() == count;
    }

    /**
     * Row indexes count only the rows rows() keeps, so they shift when a row is removed or fading
     * out.
     */
    static boolean checked(Activity activity, int row)
    {
        return ((CompoundButton) rows(activity).get(row).findViewById(R.id.check)).isChecked();
    }

    static Callable<Boolean> checkedRow(final Activity activity, final int row)
    {
        return () -> checked(activity, row);
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void showsTask(final PlayerActivity player, final String name) throws Exception
    {
        waitFor("the player showing " + name, () ->
        {
            // The task page is the fragment in fragment_task. The check stays false until that
            // page has a view whose name field shows the given text.
            android.support.v4.app.Fragment page = player.getSupportFragmentManager().findFragmentById(R.id.fragment_task);
            return page != null && page.getView() != null && name.equals(text(page.getView(), R.id.name));
        });
    }

    static void toolbarItem(Activity activity, int id)
    {
        // performIdentifierAction returns false when no item has the id, so this also asserts that
        // the item exists.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    static DialogFragment dialog(FragmentActivity activity, String tag)
    {
        // Idling first lets a pending fragment transaction add the dialog before it is looked up
        // by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static void button(DialogFragment dialog, int which)
    {
        button((AlertDialog) dialog.getDialog(), which);
    }

    static void button(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idling after the click lets any work the button posted run before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    /** The swipe as ItemTouchHelper reports it to the screen's callback. */
    static void swipeLeft(RecyclerView list, int position) throws Exception
    {
        // The screen's ItemTouchHelper is taken to be the list's first item decoration.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback is held in ItemTouchHelper's private mCallback field, so it is read by
        // reflection.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }
}
