/*
 * Runs the list jobs in Main as a user would, through the helpers of ListJobsBase. After each step
 * it checks the rows on screen and, through waitServer, the tasks the server ends up with. Each
 * test logs in, builds its checklists through the controller, then drives menus, popups, dialogs,
 * the touch-helper callback and the move, copy, search, picker and camera screens that get
 * started. The private helpers at the end read the server's media list and settings, find task
 * rows and board cards, and decode ItemTouchHelper's packed movement flags.
 */
package com.norrilia.android.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.activities.SearchableActivity;
import com.norrilia.android.adapters.SearchResultsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list jobs (delete and undo, reorder, move and copy, multi-select, filter, sort and search, smart
 * lists and boards, attachments), run in Main as a user runs them, each checking the screen and the
 * server.
 */
public class TaskListJobsTest extends ListJobsBase
{
    @Test
    public void deleteByMenuOrSwipeWithUndoAndRemoveCompleted() throws Exception
    {
        login();
        openChecklist("Chores", "Dishes", "Laundry", "Trash", "Vacuum");
        // Set only by onItemRangeRemoved, so a full notifyDataSetChanged leaves it false; the
        // assertion proves the adapter reported a removed range.
        boolean[] oneRowRemoved = {false};
        content().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onItemRangeRemoved(int start, int count)
            {
                oneRowRemoved[0] = true;
            }
        });
        popup(waitRow(this::content, "Laundry"), R.id.menu_delete);
        assertTrue("the row alone is removed", oneRowRemoved[0]);
        assertEquals(asList("Dishes", "Trash", "Vacuum"), titles(content()));
        // The delete shows a snackbar whose action restores the task, as Laundry's returning row
        // confirms.
        assertEquals("Task deleted", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        main.findViewById(R.id.snackbar_action).performClick();
        waitRow(this::content, "Laundry");

        RecyclerView list = content();
        RecyclerView.ViewHolder trash = list.getChildViewHolder(row(list, "Trash"));
        // The swipe is replayed through the callback in ItemTouchHelper's own order: the flags
        // check, selection for swiping, onSwiped toward START, then clearView.
        ItemTouchHelper.Callback helper = touchCallback(list);
        assertTrue(allows(helper.getMovementFlags(list, trash), ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.START));
        helper.onSelectedChanged(trash, ItemTouchHelper.ACTION_STATE_SWIPE);
        helper.onSwiped(trash, ItemTouchHelper.START);
        helper.clearView(list, trash);

        // Vacuum is ticked and then removed by remove-completed. Trash stays deleted by the swipe,
        // so Dishes and Laundry remain.
        waitRow(this::content, "Vacuum").findViewById(R.id.check).performClick();
        menu(main, R.id.menu_remove_completed);
        ok();
        waitTitles("Dishes", "Laundry");
        // The server is checked after the screen, with waitServer running each sync the deletions
        // queued.
        waitServer("the deletions on the server", () -> children("Chores").equals(asList("Dishes", "Laundry")));
    }

    @Test
    public void reorderByDragThenMoveAndCopyToAnotherList() throws Exception
    {
        login();
        // Errands, with its task Shop, is the target of the later move and copy.
        checklist("Errands", "Shop");
        openChecklist("Chores", "Dishes", "Laundry", "Trash");
        RecyclerView list = content();
        ItemTouchHelper.Callback helper = touchCallback(list);
        RecyclerView.ViewHolder trash = holder(list, "Trash");
        assertTrue(allows(helper.getMovementFlags(list, trash), ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP));
        helper.onSelectedChanged(trash, ItemTouchHelper.ACTION_STATE_DRAG);
        // Each move drags Trash up one row: [Dishes, Laundry, Trash] becomes [Dishes, Trash,
        // Laundry], then [Trash, Dishes, Laundry]. clearView ends the drag, and that order must
        // reach both screen and server.
        helper.onMove(list, trash, holder(list, "Laundry"));
        helper.onMove(list, trash, holder(list, "Dishes"));
        helper.clearView(list, trash);
        assertEquals(asList("Trash", "Dishes", "Laundry"), titles(content()));
        waitServer("the new order on the server", () -> children("Chores").equals(asList("Trash", "Dishes", "Laundry")));

        popup(waitRow(this::content, "Laundry"), R.id.menu_move_to);
        Activity move = next(main);
        // goDeep opens Errands' own tasks in the picker, so Shop can be chosen as Laundry's new
        // parent.
        waitRow(() -> move.findViewById(R.id.list), "Errands").findViewById(R.id.goDeep).performClick();
        click(waitRow(() -> move.findViewById(R.id.list), "Shop"));
        // The click finishes the picker, and its result is handed back to Main for the move.
        returnResult(move, main);
        waitServer("Laundry moved under Shop", () -> children("Shop").equals(asList("Laundry")));
        click(waitRow(this::drawer, "Chores"));
        waitTitles("Trash", "Dishes");

        menu(main, R.id.menu_multi);
        click(waitRow(this::content, "Dishes"));
        actionMenu(R.id.menu_multi_copy_to);
        Activity copy = next(main);
        click(waitRow(() -> copy.findViewById(R.id.list), "Errands"));
        // Picking a list in the copy screen finishes it at once, with no result passed back. The
        // copy shows up on the server while Chores keeps both tasks.
        assertTrue(copy.isFinishing());
        waitServer("a copy of Dishes in Errands", () -> children("Errands").contains("Dishes"));
        assertEquals(asList("Trash", "Dishes"), children("Chores"));
    }

    @Test
    public void multiSelectMarksAssignsDeletesAndMoves() throws Exception
    {
        login();
        // Creates a second account on the server and adds it as a contact. The second account then
        // accepts the invitation with its own token, so Chores can be shared with it and tasks
        // assigned to it.
        server("POST", "/private/v1/users/add", "username=kim%40example.com&password=secret12&firstName=Kim&lastName=Park", null);
        Contact kim = new ContactController(main).add("kim@example.com", "Kim Park", null);
        checklist("Errands");
        Task chores = checklist("Chores", "Dishes", "Laundry", "Trash", "Vacuum");
        String kimToken = server("POST", "/oauth/token", "client_id=t&grant_type=password&username=kim%40example.com&password=secret12", null).path("access_token").asText();
        // The invitation is read as the first entry of the second account's contact list.
        String invitation = server("GET", "/rest/v1/contacts/list", null, kimToken).path("contacts").path(0).path("contactId").asText();
        server("PUT", "/rest/v1/contacts/" + invitation + "/accept", null, kimToken);
        controller.shareTask(chores, kim);
        waitServer("Chores shared with Kim", () -> !serverTask("Chores").path("sharedAccounts").asText().isEmpty());
        click(waitRow(this::drawer, "Chores"));

        menu(main, R.id.menu_multi);
        click(waitRow(this::content, "Dishes"));
        click(waitRow(this::content, "Laundry"));
        actionMenu(R.id.menu_multi_important);
        // Only the two selected rows gain the important mark; Trash, left out, must not.
        waitFor("the important marks", () -> shown("Dishes", R.id.important) && shown("Laundry", R.id.important) && !shown("Trash", R.id.important));
        // Reads the app's log under this tag: a bulk action must log no multi-select cancel entry.
        assertTrue("a bulk action is no cancel", ShadowLog.getLogsForTag("ChecklistLogger.log").stream().noneMatch(log -> log.msg.startsWith("task:multi:cancel")));
        // On the server, importance 10 marks a task important and 0 does not.
        waitServer("Dishes and Laundry important", () -> serverTask("Dishes").path("importance").asInt() == 10
                && serverTask("Laundry").path("importance").asInt() == 10 && serverTask("Trash").path("importance").asInt() == 0);

        menu(main, R.id.menu_multi);
        actionMenu(R.id.menu_multi_select_all);
        actionMenu(R.id.menu_multi_assign);
        AlertDialog contacts = dialog();
        // Position 1 of the contact dialog must be the new contact; clicking it assigns every
        // selected task to that contact.
        assertEquals("Kim Park", contacts.getListView().getAdapter().getItem(1).toString());
        contacts.getListView().performItemClick(null, 1, 1);
        waitFor("Kim's initials on the rows", () -> "KP".equals(((TextView) row(content(), "Vacuum").findViewById(R.id.avatarText)).getText().toString()));
        // The contact's account id comes from the logged-in user's contact list. findValuesAsText
        // gathers every assignedTo value at any depth, and four of them must equal that id.
        String kimId = server("GET", "/rest/v1/contacts/list", null, token()).path("contacts").path(0).path("accountId").asText();
        waitServer("all four assigned to Kim", () -> full().path("tasks").findValuesAsText("assignedTo").stream().filter(kimId::equals).count() == 4);

        menu(main, R.id.menu_multi);
        click(waitRow(this::content, "Trash"));
        actionMenu(R.id.menu_multi_delete);
        // No dialog is answered for the multi-select delete; the screen alone shows Trash gone.
        waitTitles("Dishes", "Laundry", "Vacuum");

        menu(main, R.id.menu_multi);
        click(waitRow(this::content, "Vacuum"));
        click(waitRow(this::content, "Laundry"));
        actionMenu(R.id.menu_multi_move_to);
        Activity move = next(main);
        click(waitRow(() -> move.findViewById(R.id.list), "Errands"));
        returnResult(move, main);
        waitTitles("Dishes");
        // Vacuum and Laundry may arrive under Errands in either order, hence containsAll.
        waitServer("Trash deleted, Vacuum and Laundry moved", () -> children("Chores").equals(asList("Dishes"))
                && children("Errands").containsAll(asList("Laundry", "Vacuum")));
    }

    @Test
    public void filterSortSearchAndAdvancedMode() throws Exception
    {
        login();
        openChecklist("Chores", "Vacuum", "Dishes", "Laundry");
        menu(main, R.id.menu_filter);
        // The dialog is fetched afresh for each click. Alphabetical sort turns [Vacuum, Dishes,
        // Laundry] into [Dishes, Laundry, Vacuum], and with completed tasks hidden, ticking Dishes
        // removes its row.
        dialog().findViewById(R.id.sort_alpha).performClick();
        dialog().findViewById(R.id.hide).performClick();
        ok();
        waitTitles("Dishes", "Laundry", "Vacuum");
        waitRow(this::content, "Dishes").findViewById(R.id.check).performClick();
        waitTitles("Laundry", "Vacuum");
        // The server stores these as text settings: sort_selection "1" and hide_completed "true".
        waitServer("the sort and filter settings", () -> setting("sort_selection").equals("1") && setting("hide_completed").equals("true"));

        // Left with back, the search lets go of its results.
        ActivityController<SearchableActivity> left = Robolectric.buildActivity(SearchableActivity.class).setup();
        ((TextView) left.get().findViewById(R.id.search_box)).setText("acu");
        // A search screen built on its own, outside Main. The cursor behind its results is kept so
        // it can be checked after the screen is destroyed.
        RecyclerView leftList = left.get().findViewById(R.id.listView);
        waitRow(() -> leftList, "Vacuum");
        Cursor shown = ((SearchResultsAdapter) leftList.getAdapter()).cursor;
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // After back and the lifecycle down to destroy, the cursor that held the results must be
        // closed.
        assertTrue(shown.isClosed());

        waitRow(this::drawer, "Home").findViewById(R.id.menu_search).performClick();
        Activity search = next(main);
        TextView box = search.findViewById(R.id.search_box);
        RecyclerView found = search.findViewById(R.id.listView);
        box.setText("ac");
        waitRow(() -> found, "Vacuum");
        // Typing on, the results shown stay readable until the new ones take their place.
        box.setText("acu");
        CountDownLatch searched = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so by the time this
        // countDown runs, search work queued before it has finished. The results still shown must
        // then have an open cursor.
        AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
        assertTrue(searched.await(10, TimeUnit.SECONDS));
        assertFalse(((SearchResultsAdapter) found.getAdapter()).cursor.isClosed());
        click(waitRow(() -> found, "Vacuum"));
        returnResult(search, main);
        // Advances the main looper 300 ms, running delayed work posted after the return.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Vacuum opens as a list with its own row and no task rows below it. row finds it, while
        // titles, which counts only rows holding a menu, is empty.
        waitFor("Vacuum opened", () -> content() != null && row(content(), "Vacuum") != null && titles(content()).isEmpty());

        // The toolbar has no attach item until advanced mode is on, and has one afterwards.
        assertNull(find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.menu_attach));
        menu(main, R.id.menu_advanced);
        ok();
        waitFor("the long menus", () -> find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.menu_attach) != null);
        waitServer("advanced mode on the server", () -> setting("android-advanced").equals("true"));
    }

    @Test
    public void smartListsAndBoards() throws Exception
    {
        login();
        Task chores = checklist("Chores", "Dishes", "Laundry", "Trash");
        click(waitRow(this::drawer, "Chores"));
        popup(waitRow(this::content, "Dishes"), R.id.menu_important);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        // Laundry is due today and Trash in three days, set through the controller directly;
        // changed then refreshes the screens.
        controller.updateDueDate(chores.getSubTask("Laundry"), day.format(date.getTime()), null);
        date.add(Calendar.DATE, 3);
        controller.updateDueDate(chores.getSubTask("Trash"), day.format(date.getTime()), null);
        changed();
        waitServer("the due dates and importance", () -> serverTask("Dishes").path("importance").asInt() == 10
                && !serverTask("Trash").path("dueDate").isNull());

        // Each smart list is opened from the drawer and must show the task its rule selects.
        // Dishes, ticked in Important, must reach the server as status 1.
        click(waitRow(this::drawer, "Important"));
        waitRow(this::content, "Dishes").findViewById(R.id.check).performClick();
        waitServer("Dishes checked", () -> serverTask("Dishes").path("status").asInt() == 1);
        click(waitRow(this::drawer, "Today and overdue"));
        waitRow(this::content, "Laundry");
        click(waitRow(this::drawer, "This week"));
        waitRow(this::content, "Trash");
        click(waitRow(this::drawer, "Recently viewed"));
        waitRow(this::content, "Chores");

        click(waitRow(this::drawer, "Home"));
        // The Home board shows checklists as cards; both the Chores card and its Trash row must be
        // found.
        waitFor("the Chores card", () -> onBoard("Chores") != null && onBoard("Trash") != null);
        onBoard("Trash").findViewById(R.id.check).performClick();
        waitServer("Trash checked on its card", () -> serverTask("Trash").path("status").asInt() == 1);
        onBoard("Chores").findViewById(R.id.taskTitle).performClick();
        // Clicking the card title opens Chores in the main pane, where the first card, card_0, is
        // then gone.
        waitFor("Chores opened in the main pane", () -> main.findViewById(R.id.card_0) == null && row(content(), "Laundry") != null);
    }

    @Test
    public void attachFromLibraryAndCameraThenViewDownloadAndRemove() throws Exception
    {
        login();
        openChecklist("Chores", "Dishes");
        // Storage permission is granted for the library pick, and advanced mode is turned on so
        // the attach items appear.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(main, R.id.menu_advanced);
        ok();

        menu(main, R.id.menu_attach);
        // The attach menu must start a chooser for a result. The test stands in for the chosen
        // app: it writes a small PNG to the cache and returns its file uri.
        ShadowActivity.IntentForResult picker = started(Intent.ACTION_CHOOSER);
        File receipt = new File(app.getCacheDir(), "receipt.png");
        try (OutputStream out = new FileOutputStream(receipt))
        {
            png(out);
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt)));
        waitRow(this::content, "receipt.png");
        waitServer("the picture on the server", () -> medias().size() == 1 && serverTask("Chores").path("medias").size() == 1);

        // Declares a camera feature and an activity that answers ACTION_IMAGE_CAPTURE in the
        // default category, so the app finds a camera to start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"), capture);
        popup(waitRow(this::content, "Dishes"), R.id.menu_attach);
        // The negative button of the dialog that follows leads to the camera start checked next.
        button(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo where the FileProvider uri it was given points.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is the uri's last path segment, placed in the app's external pictures
        // directory.
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())))
        {
            png(out);
        }
        // A capture result carries no data; the photo is the file written above.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitServer("the photo of Dishes on the server", () -> medias().size() == 2 && serverTask("Dishes").path("medias").size() == 1);
        String photo = medias().path(1).path("filename").asText();
        waitFor("the photo shown on its row", () -> shown("Dishes", R.id.attachmentIcon));
        // The photo shows as an icon on its task's row, not as a row of its own.
        assertNull(row(content(), photo));

        // Earlier starts are cleared so that next returns the viewer.
        shadowOf(main).clearNextStartedActivities();
        click(waitRow(this::content, "receipt.png").findViewById(R.id.filename));
        Activity viewer = next(main);
        assertEquals("receipt.png", find(viewer.getWindow().getDecorView(), Toolbar.class).getTitle().toString());
        menu(viewer, R.id.menu_download);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The download request must target the receipt's accessURL, the first entry of the media
        // list.
        assertEquals(medias().path(0).path("accessURL").asText(), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        waitRow(this::content, "receipt.png").findViewById(R.id.delete).performClick();
        ok();
        waitFor("the picture gone from the checklist", () -> row(content(), "receipt.png") == null);
        waitServer("the picture removed on the server", () -> medias().size() == 1 && serverTask("Chores").path("medias").size() == 0);
        // Only the photo remains, now at index 0.
        assertEquals(photo, medias().path(0).path("filename").asText());
    }

    /** The picker or camera the app started for a result. */
    private ShadowActivity.IntentForResult started(String action)
    {
        ShadowActivity.IntentForResult started;
        // Drains recorded starts until one with the given action. Starts passed over are dropped,
        // and running out of starts fails the test.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null && !action.equals(started.intent.getAction()))
        {
        }
        assertTrue("the app started " + action, started != null);
        return started;
    }

    private JsonNode medias() throws Exception
    {
        return server("GET", "/rest/v1/media/list", null, token()).path("medias");
    }

    private static void png(OutputStream out)
    {
        // A 4 by 4 ARGB bitmap compressed as PNG. PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    private void waitTitles(String... expected) throws Exception
    {
        waitFor("the rows " + asList(expected), () -> titles(content()).equals(asList(expected)));
    }

    static boolean allows(int flags, int state, int direction)
    {
        // ItemTouchHelper packs 8 bits of directions per action state: idle in bits 0-7, swipe in
        // 8-15, drag in 16-23. Shifting by state times 8 brings one group down. For example, UP
        // for drag is 1 << 16 = 65536, and (65536 >> 16) & UP gives 1.
        return ((flags >> (state * 8)) & direction) != 0;
    }

    static RecyclerView.ViewHolder holder(RecyclerView list, String title)
    {
        return list.getChildViewHolder(row(list, title));
    }

    private String setting(String key) throws Exception
    {
        // Settings are read as text from the full account; a missing key reads as an empty string.
        return full().path("user").path("settings").path(key).asText();
    }

    private boolean shown(String title, int icon)
    {
        // Throws if no row shows the title, since row then returns null.
        return row(content(), title).findViewById(icon).getVisibility() == View.VISIBLE;
    }

    /** The row of a board card that shows the text, or null. */
    private View onBoard(String text)
    {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, after a
        // layout pass. The loop then climbs to the first ancestor holding a check view, taken as
        // the card row.
        layout((ViewGroup) main.findViewById(R.id.content_container)).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is used; the result is null if nothing matched or no ancestor holds
        // a check view.
        View row = found.isEmpty() ? null : found.get(0);
        while (row != null && row.findViewById(R.id.check) == null)
        {
            row = (View) row.getParent();
        }
        return row;
    }
}
