/*
 * Tests check the rules the checklist screen and the Move and Copy pickers follow, on checklists
 * built straight through TaskController. Most tests make a fresh list with local(), which replaces
 * the shared controller, then open it in Main with open() and drive its rows and menus. Each test
 * then checks both what the screen shows and what is stored. order() reads the stored subtasks and
 * also asserts that each position equals its index, so every check of stored order is also a check
 * of renumbering. Settings saved with Globals take effect only on a later open(), which is why
 * flags() reopens the list each time.
 */
package com.norrilia.android.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.norrilia.android.activities.Copy;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Move;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.norrilia.android.tasks.TaskListJobsTest.allows;
import static com.norrilia.android.tasks.TaskListJobsTest.holder;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the list jobs rest on, on local checklists (no account, nothing to sync).
 */
public class TaskListRulesTest extends ListJobsBase
{
    @Test
    public void dragNeedsManualSortAndOneLevelAndSwipeFollowsTheSetting() throws Exception
    {
        // local() gives "Dishes" position 0 and "Laundry" position 1 under the new checklist
        // "Chores".
        Task list = local("Chores", "Dishes", "Laundry");
        // Gives "Dishes" a child, so the list has a second level. Status 1 lets the later
        // remove-completed step clear it.
        controller.updateStatus(controller.add(list.getSubTask("Dishes"), "Soap", 0, false).getId(), 1);
        // A non-zero sort_selection is expected to be a non-manual sort: dragging is refused but
        // swiping still works.
        Globals.saveInteger("sort_selection", 1, app);
        int sorted = flags(list, "Laundry");
        assertTrue(!allows(sorted, ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP) && allows(sorted, ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.START));
        Globals.saveInteger("sort_selection", 0, app);
        Globals.saveBoolean("show_subtasks", true, app);
        // Manual sort (0) alone is not enough. With subtasks shown and "Soap" still present, the
        // list has two levels, so dragging stays refused.
        assertFalse(allows(flags(list, "Laundry"), ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP));
        // the list reloads with one level once the done subtask is removed
        menu(main, R.id.menu_remove_completed);
        // Confirms the removal before waiting for the "Soap" row to go.
        ok();
        waitFor("Soap removed", () -> row(content(), "Soap") == null);
        // Reads the flags from the list already on screen rather than through flags(), because the
        // removal reloads the list without a new open().
        assertTrue(allows(touchCallback(content()).getMovementFlags(content(), holder(content(), "Laundry")), ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP));
        Globals.saveBoolean("show_subtasks", false, app);
        // With subtasks hidden and swipe_delete off, dragging is allowed but the swipe direction
        // is dropped.
        Globals.saveBoolean("swipe_delete", false, app);
        int manual = flags(list, "Laundry");
        assertTrue(allows(manual, ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP) && !allows(manual, ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.START));
        // The row showing the checklist's own name allows neither drag nor swipe, so its flags are
        // 0.
        assertEquals(0, flags(list, "Chores"));
    }

    @Test
    public void theWizardIsNotOfferedOnAChecklistKeptOnThisDevice() throws Exception
    {
        open(local("Chores", "Recipes at https://example.com"));
        // the link in a task's name is live from the row's first showing
        assertEquals(1, ((TextView) waitRow(this::content, "Recipes at https://example.com").findViewById(R.id.title)).getUrls().length);
        waitFor("the toolbar menu", () -> true);
        // Menu.findItem gives null when no item has the id, so a local list's toolbar has no
        // wizard entry.
        assertNull(find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.menu_wizard));
    }

    @Test
    public void aTaskWithSubtasksIsDeletedOnlyWhenConfirmedAndComesBackWhole() throws Exception
    {
        Task list = local("Chores", "Dishes", "Laundry");
        controller.add(list.getSubTask("Dishes"), "Soap", 0, false);
        open(list);
        popup(waitRow(this::content, "Dishes"), R.id.menu_delete);
        // Cancelling the confirmation leaves both rows.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("Dishes", "Laundry"), titles(content()));
        popup(waitRow(this::content, "Dishes"), R.id.menu_delete);
        ok();
        // "Dishes" is gone from storage, and order() also proves "Laundry" was renumbered to
        // position 0.
        assertEquals(asList("Laundry"), order(list));
        // The snackbar's action undoes the delete.
        main.findViewById(R.id.snackbar_action).performClick();
        waitFor("Dishes back", () -> titles(content()).equals(asList("Dishes", "Laundry")));
        assertEquals(asList("Dishes", "Laundry"), order(list));
        // Reloads with unlimited levels so the restored "Dishes" is checked for its child "Soap"
        // as well.
        assertEquals(asList("Soap"), order(controller.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS).getSubTask("Dishes")));
    }

    @Test
    public void bulkDeleteRemovesEachSelectedRowAndRenumbersTheRest() throws Exception
    {
        Task list = local("Chores", "Dishes", "Laundry", "Trash", "Vacuum");
        open(list);
        menu(main, R.id.menu_multi);
        click(waitRow(this::content, "Dishes"));
        click(waitRow(this::content, "Trash"));
        // Deletes both selected rows at once. With four rows, "Laundry" and "Vacuum" must end at
        // positions 0 and 1.
        actionMenu(R.id.menu_multi_delete);
        assertEquals(asList("Laundry", "Vacuum"), titles(content()));
        assertEquals(asList("Laundry", "Vacuum"), order(list));
    }

    @Test
    public void theCreationDateSortShowsTheNewestFirst() throws Exception
    {
        Task list = local("Chores", "Dishes");
        open(list);
        // "Laundry" is stored after "Dishes", so it is the newer task even though its position is
        // 1.
        controller.add(list, "Laundry", 1, false);
        // Sort choice 4 is expected to order by creation date, newest first. It applies only from
        // the next open().
        Globals.saveInteger("sort_selection", 4, app);
        open(list);
        waitRow(this::content, "Laundry");
        assertEquals(asList("Laundry", "Dishes"), titles(content()));
    }

    @Test
    public void smartListsTakeOpenTasksByDueDateAndImportance()
    {
        // Offsets pair with the subtasks by index: Past -1 day, Now 0, Soon +1, Week +7, Later +8,
        // Done 0.
        Task list = local("Dates", "Past", "Now", "Soon", "Week", "Later", "Done");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        int[] offsets = {-1, 0, 1, 7, 8, 0};
        for (int i = 0; i < offsets.length; i++)
        {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, offsets[i]);
            // Due dates are stored as yyyy-MM-dd strings. The third argument is passed as null.
            controller.updateDueDate(list.getSubTasks().get(i), day.format(date.getTime()), null);
        }
        controller.updateImportance(list.getSubTask("Now"), 10);
        controller.updateImportance(list.getSubTask("Done"), 10);
        // "Done" is due today and has importance 10, but it is finished, so it must be left out of
        // both the TODAY and IMPORTANT lists.
        controller.updateStatus(list.getSubTask("Done").getId(), 1);
        assertEquals(asList("Past", "Now"), names(controller.getSmartList(Globals.TODAY)));
        // THIS_WEEK takes +1 and +7 days but not +8, and not today's "Now".
        assertEquals(asList("Soon", "Week"), names(controller.getSmartList(Globals.THIS_WEEK)));
        assertEquals(asList("Now"), names(controller.getSmartList(Globals.IMPORTANT)));
    }

    @Test
    public void moveAndCopyRefuseTheTasksThemselvesAndMoveNeedsASyncedDestination() throws Exception
    {
        Task home = local("Home", "Keys");
        Task work = local("Work", "Desk");
        // The checklist "Home" itself is what is being moved or copied.
        Intent pick = new Intent().putExtra("origin", home).putExtra("tasks", new ArrayList<>(asList(home)));
        Activity move = launch(Move.class, pick);
        // The picker stays open when the local checklist "Work" is chosen as the Move destination.
        click(waitRow(() -> move.findViewById(R.id.list), "Work"));
        assertFalse(move.isFinishing());
        Activity copy = launch(Copy.class, pick);
        // Copying "Home" into itself is refused.
        click(waitRow(() -> copy.findViewById(R.id.list), "Home"));
        assertFalse(copy.isFinishing());
        click(waitRow(() -> copy.findViewById(R.id.list), "Work"));
        assertTrue(copy.isFinishing());
        // The copy of "Home" is appended after "Desk" and numbered 1.
        assertEquals(asList("Home", "Desk"), order(work));
        // the task itself, one level down, in a row that showed a task the copy may go to
        Activity copyKeys = launch(Copy.class, new Intent().putExtra("origin", home).putExtra("tasks", new ArrayList<>(asList(home.getSubTask("Keys")))));
        // Descends into "Home" so that its task "Keys" is listed.
        waitRow(() -> copyKeys.findViewById(R.id.list), "Home").findViewById(R.id.goDeep).performClick();
        click(waitRow(() -> copyKeys.findViewById(R.id.list), "Keys"));
        assertFalse(copyKeys.isFinishing());
    }

    @Test
    public void attachmentsOverTheConfiguredSizeAreRefused() throws Exception
    {
        long max = ChecklistBaseFragment.getAttachmentMaxSize(app);
        // 5000 KiB is 5,120,000 bytes.
        assertEquals(5000 * 1024, max);
        File file = new File(app.getCacheDir(), "big.png");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw"))
        {
            data.setLength(max);
            assertTrue(ChecklistBaseFragment.isFileSizeValid(app, file.getPath()));
            // A file of exactly max bytes passes and one byte more fails, so the limit is
            // inclusive.
            data.setLength(max + 1);
            assertFalse(ChecklistBaseFragment.isFileSizeValid(app, file.getPath()));
        }
        // A null path gives false rather than throwing.
        assertFalse(ChecklistBaseFragment.isFileSizeValid(app, null));
    }

    /** A checklist kept on this device only. */
    private Task local(String name, String... tasks)
    {
        // Each call stores a new TaskController in the shared field, so later controller calls in
        // a test use the last one made.
        controller = new TaskController(app);
        // A null parent makes a top-level checklist.
        Task list = controller.add(null, name, 0, false);
        for (int i = 0; i < tasks.length; i++)
        {
            controller.add(list, tasks[i], i, false);
        }
        // Re-read as a full tree so that getSubTask and getId work on the stored tasks.
        return controller.getTreeChecklist(list.getId(), Task.UNLIMITED_LEVELS);
    }

    private void open(Task list) throws Exception
    {
        // Launches Main straight onto the checklist through its extras.
        main = launch(Main.class, new Intent().putExtra(Main.EXTRA_DESTINATION, list.getId()).putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST));
        waitRow(this::content, list.getName());
    }

    private int flags(Task list, String title) throws Exception
    {
        // Relaunches Main, so settings saved since the last open() apply.
        open(list);
        RecyclerView rows = content();
        waitRow(() -> rows, title);
        return touchCallback(rows).getMovementFlags(rows, holder(rows, title));
    }

    /** The subtasks as stored, in order; each one's position must be its index. */
    private List<String> order(Task task)
    {
        // Depth 1 loads only the direct subtasks.
        Task stored = controller.getTreeChecklist(task.getId(), 1);
        for (int i = 0; i < stored.getSubTasksSize(); i++)
        {
            assertEquals(i, stored.getSubTasks().get(i).getPosition());
        }
        return names(stored);
    }

    private static List<String> names(Task list)
    {
        List<String> names = new ArrayList<>();
        for (Task task : list.getSubTasks())
        {
            names.add(task.getName());
        }
        return names;
    }
}
