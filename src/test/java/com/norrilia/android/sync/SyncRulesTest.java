/*
 * Tests the sync rules end to end, starting each test from a logged-in state whose queue has
 * already been drained. `logIn` runs before every test and sets the shared `context`, `queue` and
 * `tasks` fields, so the tests depend on it having run first. The tests push local changes through
 * `SyncQueue` and check `CommandDAO` while the inherited `server` is stopped and started.
 * `renameOnOtherDevice` makes changes on the server only, so the tests can check that
 * `runSyncLatest` and `runSyncFull` pull those changes back into the local tables.
 */
package com.norrilia.android.sync;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestBase;
import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.DAO.RunTaskDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.task.Name;
import com.norrilia.android.api.commands.user.Latest;
import com.norrilia.android.api.parsers.models.ChangesJSON;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.api.sync.SyncQueue;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.Task;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sync rules, through the app's SyncManager, SyncQueue and CommandDAO against the replacement
 * server, from a state logged in through the app's own register and login.
 */
public class SyncRulesTest extends AppTestBase
{
    /**
     * Used for the account and for the contact invitation in the queue test, which the server
     * refuses because it is the user's own address; both uses need the same value.
     */
    private static final String EMAIL = "sync.user@example.org";

    private Context context;
    private SyncQueue queue;
    private TaskController tasks;

    @Before
    public void logIn() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // Registration must succeed (a non-null result) before the Login screen can log the
        // account in.
        assertNotNull(new UserController(context).register(EMAIL, "secret12", "Sync User", "NL"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The one-element array lets the callback lambda store its result; null means the callback
        // has not fired yet, and `waitFor` polls for exactly that.
        final Boolean[] loggedIn = new Boolean[1];
        new LoginController(screen, success -> loggedIn[0] = success).login(EMAIL, "secret12");
        waitFor("the login", 60, () -> loggedIn[0] != null);
        assertTrue(loggedIn[0]);
        queue = new SyncQueue(context);
        tasks = new TaskController(context);
        // The welcome checklists the login added reach the server.
        assertTrue(queue.play());
    }

    /**
     * Renames a task on the server only, as another device of the same user does: requests without
     * this device's subscriber id make changes that the feed hands back to this device.
     */
    private void renameOnOtherDevice(long taskId, String... names) throws Exception
    {
        // The saved subscriber id is cleared so the `Name` commands go out without it, and it is
        // put back afterwards so this device's own later requests carry it again.
        String subscriber = Globals.getString("SUBSCRIBER_ID", null, context);
        Globals.saveString("SUBSCRIBER_ID", null, context);
        // Each name becomes a separate server change, so passing 55 names puts 55 entries in the
        // change feed.
        for (String name : names)
        {
            assertTrue(new Name(taskId, name).execute(context));
        }
        Globals.saveString("SUBSCRIBER_ID", subscriber, context);
    }

    @Test
    public void queueReplaysOldestFirstKeepsCommandsOnNetworkFailureAndDropsRefusedOnes() throws Exception
    {
        // The list is played once so it gets an ext id, which the final full-sync check looks it
        // up by.
        Task list = tasks.add(null, "Queue", 0, true);
        assertTrue(queue.play());
        String extId = new TaskDAO().getExtId(list.getId());
        // A stored row that this version cannot build is dropped, not left to hold up the rest.
        new CommandDAO().insert(new Command("Task.Retired")
        {
            public boolean execute(Context c)
            {
                return true;
            }
        });
        // `older` is built before the 5 ms pause but queued after "Newer", so the replay order is
        // set by creation time and not by insertion order.
        Name older = new Name(list.getId(), "Older");
        Thread.sleep(5); // distinct creation times
        queue.add(new Name(list.getId(), "Newer"));
        queue.add(older);
        // The server refuses an invitation of the user's own address.
        new ContactController(context).add(EMAIL, "Me", null);

        // With the server down, `play` fails and the oldest stored command is still next, matching
        // the creation time of "Older".
        server.stop();
        assertFalse(queue.play());
        CommandDAO commands = new CommandDAO();
        assertEquals(older.getCreated(), commands.getNextCommand().getCreated());
        // After the restart the queue empties completely, including the refused contact
        // invitation.
        server.start();
        assertTrue(queue.play());
        assertNull(commands.getNextCommand());
        // Media ids are kept too while the server cannot be reached.
        queue.add(new com.norrilia.android.api.commands.task.Media(list.getId(), ""));
        server.stop();
        assertFalse(queue.play());
        server.start();

        // Replayed oldest first, "Older" is applied before "Newer", so the name after a full sync
        // is "Newer".
        assertTrue(new SyncManager(context).runSyncFull());
        assertEquals("Newer", tasks.getTasksListExt(extId).getName());
        // The refused invitation leaves no local contact once the full sync has run.
        assertNull(new ContactDAO().loadByEmail(EMAIL));
    }

    @Test
    public void changeFeedPagesUntilDoneAndMovesLastChange() throws Exception
    {
        Task list = tasks.add(null, "Paged", 0, true);
        assertTrue(queue.play());
        // The test expects 55 changes to need more than one feed page, so the sync has to follow
        // the feed until it is done.
        String[] names = new String[55];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = "Step " + i;
        }
        renameOnOtherDevice(list.getId(), names);
        // The default of -1 stands for a value that was never stored; the later check only needs
        // the new value to be larger.
        long before = Globals.getLong("LAST_CHANGE", -1L, context);

        assertTrue(new SyncManager(context).runSyncLatest());
        // "Step 54" is the last rename, so it shows that every page up to the end was applied.
        assertEquals("Step 54", tasks.getTask(list.getId()).getName());
        long after = Globals.getLong("LAST_CHANGE", -1L, context);
        assertTrue(after > before);
        // Asking the feed from the stored `LAST_CHANGE` returns no changes and no further pages,
        // which shows the mark was moved past everything applied.
        Latest latest = new Latest(after);
        assertTrue(latest.execute(context));
        ChangesJSON rest = new ObjectMapper().readValue(latest.getResult(), ChangesJSON.class);
        assertFalse(rest.hasMore());
        assertTrue(rest.getChanges().isEmpty());
    }

    @Test
    public void changeThatFailsToApplyFallsBackToFullSync() throws Exception
    {
        Task list = tasks.add(null, "Lost", 0, true);
        assertTrue(queue.play());
        String extId = new TaskDAO().getExtId(list.getId());
        renameOnOtherDevice(list.getId(), "Found");
        // This device no longer holds the task the change renames.
        new TaskDAO().deleteAll();

        assertTrue(new SyncManager(context).runSyncLatest());
        assertEquals("Found", tasks.getTasksListExt(extId).getName());
    }

    @Test
    public void fullSyncFillsTasksContactsMediaAndRuns() throws Exception
    {
        Task trip = tasks.add(null, "Trip", 0, true);
        // "Tickets" is the only subtask of "Trip", which lets the later checks read `get(0)`.
        Task tickets = tasks.add(trip, "Tickets", 0, true);
        new ContactController(context).add("friend@example.org", "Friend", null);
        assertTrue(queue.play());
        File file = new File(context.getFilesDir(), "ticket.txt");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("seat 12".getBytes("UTF-8"));
        }
        // The small file in the app's files directory is uploaded as media attached to "Tickets".
        Media media = new MediaController(context).uploadMedia(null, file.getPath(), tickets.getId());
        assertNotNull(media);
        RunController runs = new RunController(context);
        Run run = runs.add(trip.getId(), true);
        // The run over "Trip" records result 0 for "Tickets"; the second `play` sends the media
        // and run changes.
        runs.markResult(runs.loadRun(run.getId()), tickets, 0);
        assertTrue(queue.play());
        String tripExtId = new TaskDAO().getExtId(trip.getId());
        // A device with empty tables, as the logout leaves them.
        new TaskDAO().deleteAll();
        new ContactDAO().deleteAll();
        new MediaDAO().deleteAll();
        new RunDAO().deleteAll();
        new RunTaskDAO().deleteAll();

        assertTrue(new SyncManager(context).runSyncFull());
        Task loaded = tasks.getTasksListExt(tripExtId);
        // After the full sync the subtree, the media link and its filename, the pending contact
        // and the single run with its one result must all be rebuilt from the server.
        assertEquals("Tickets", loaded.getSubTasks().get(0).getName());
        assertEquals(media.getExtId(), loaded.getSubTasks().get(0).getMediaIds().get(0));
        assertEquals("ticket.txt", new MediaController(context).getByExtId(media.getExtId()).getFilename());
        Contact friend = new ContactDAO().loadByEmail("friend@example.org");
        assertTrue(friend.isPending());
        List<Run> loadedRuns = runs.loadRuns(loaded.getId());
        assertEquals(1, loadedRuns.size());
        Run loadedRun = runs.loadRun(loadedRuns.get(0).getId());
        assertEquals(1, loadedRun.getTasks().size());
        assertEquals(0, loadedRun.getTasks().get(0).getResult());
    }
}
