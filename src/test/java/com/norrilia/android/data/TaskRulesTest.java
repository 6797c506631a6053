/*
 * Checks the task rules on the app's real database through TaskController, calling TaskDAO and the
 * JSON parser directly where needed. Each test builds its own tree with add(), changes it, and
 * reloads it with getTreeChecklist, whose ordered subtasks tree() flattens into one string so a
 * whole shape is compared in a single assertion. names() does the same for the flat lists the
 * smart lists return. Covered are insert order, moving completed tasks, smart and recent lists,
 * both parser constructors, and deleting with undo.
 */
package com.norrilia.android.data;

import android.content.Context;

import com.norrilia.android.AppTestBase;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.StatusUpdateResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the task jobs rest on, through TaskController over the real schema and DAOs.
 */
public class TaskRulesTest extends AppTestBase
{
    private Context context;
    private TaskController tasks;

    @Before
    public void controller()
    {
        context = RuntimeEnvironment.getApplication();
        tasks = new TaskController(context);
    }

    /**
     * A null parent makes a top-level checklist, and the position is where the task goes among its
     * siblings.
     */
    private Task add(Task parent, String name, int position)
    {
        return tasks.add(parent, name, position, false);
    }

    /** The subtasks of a loaded tree, depth first, as "name@position/level". */
    private static String tree(Task checklist)
    {
        List<String> rows = new ArrayList<String>();
        for (Task task : checklist.getOrderedSubTasks())
        {
            // For example Hat@0/1 is Hat at position 0, one level below the checklist's direct
            // subtasks.
            rows.add(task.getName() + "@" + task.getPosition() + "/" + task.getLevel());
        }
        return rows.toString();
    }

    private static String names(Task list)
    {
        List<String> rows = new ArrayList<String>();
        for (Task task : list.getSubTasks())
        {
            rows.add(task.getName());
        }
        return rows.toString();
    }

    @Test
    public void checklistTreeLoadsInPositionOrderDepthFirst()
    {
        Task trip = add(null, "trip", 0);
        Task pack = add(trip, "Pack", 0);
        // Inserting at position 0 pushes siblings down: Book takes 0 and Pack becomes 1, later Hat
        // at 0 pushes Socks to 1, and Go at 2 lands after both.
        add(trip, "Book", 0);
        add(pack, "Socks", 0);
        add(pack, "Hat", 0);
        add(trip, "Go", 2);
        // A step of 0 leaves the count as it is.
        assertTrue(new TaskDAO().updateSubtasksCount(trip.getId(), 0));

        Task loaded = tasks.getTreeChecklist(trip.getId(), Task.UNLIMITED_LEVELS);
        assertEquals("Trip", loaded.getName());
        assertEquals("[Book@0/0, Pack@1/0, Hat@0/1, Socks@1/1, Go@2/0]", tree(loaded));
        // The count covers only the three direct subtasks, not Hat and Socks, and a limit of one
        // level below leaves those two out of the tree.
        assertEquals(3, loaded.getSubtasksCount());
        assertEquals("[Book@0/0, Pack@1/0, Go@2/0]", tree(tasks.getTreeChecklist(trip.getId(), 1)));
    }

    @Test
    public void completedTaskMovesToTheEndOnlyWhenMoveCompletedIsOn()
    {
        Task week = add(null, "Week", 0);
        Task a = add(week, "A", 0);
        Task b = add(week, "B", 1);
        add(week, "C", 2);

        // Completing A at position 0 moves it to 2, the last place, and B and C each move up one.
        StatusUpdateResult result = tasks.updateStatus(a.getId(), 1);
        assertTrue(result.success && result.moved);
        assertEquals(0, result.from);
        assertEquals(2, result.to);
        assertEquals("[B@0/0, C@1/0, A@2/0]", tree(tasks.getTreeChecklist(week.getId(), 1)));
        assertEquals(1, tasks.getTask(a.getId()).getStatus());
        assertEquals(1, new TaskDAO().countCompletedChildren(week.getId()));
        // At the top level, only completed checklists count.
        assertEquals(0, new TaskDAO().countCompletedChildren(0));

        new UserController(context).setMoveCompleted(false);
        // With move-completed off the status changes but the order found above is left as it was.
        result = tasks.updateStatus(b.getId(), 1);
        assertTrue(result.success);
        assertFalse(result.moved);
        assertEquals("[B@0/0, C@1/0, A@2/0]", tree(tasks.getTreeChecklist(week.getId(), 1)));
    }

    @Test
    public void smartListsPickOpenImportantDueAndRecentTasks()
    {
        Task home = add(null, "Home", 0);
        Task urgent = add(home, "Urgent", 0);
        Task doneUrgent = add(home, "Done urgent", 1);
        Task overdue = add(home, "Overdue", 2);
        Task today = add(home, "Today", 3);
        Task soon = add(home, "Soon", 4);
        Task later = add(home, "Later", 5);
        Task doneToday = add(home, "Done today", 6);
        // Two tasks get importance 10 and five get due dates relative to today; one of each kind
        // is then completed, and the assertions keep completed tasks out of the important and
        // today lists.
        tasks.updateImportance(urgent, 10);
        tasks.updateImportance(doneUrgent, 10);
        due(overdue, -1);
        due(today, 0);
        due(soon, 7);
        due(later, 8);
        due(doneToday, 0);
        tasks.updateStatus(doneUrgent.getId(), 1);
        tasks.updateStatus(doneToday.getId(), 1);

        assertEquals("[Urgent]", names(tasks.getSmartList(Globals.IMPORTANT)));
        assertEquals("[Overdue, Today]", names(tasks.getSmartList(Globals.TODAY)));
        // Seven days ahead is in this week and eight is not, while the overdue and today tasks
        // appear only under TODAY.
        assertEquals("[Soon]", names(tasks.getSmartList(Globals.THIS_WEEK)));
        assertEquals(2, tasks.getTasksCount(Globals.TODAY));

        tasks.addToRecentTasks(later.getId());
        tasks.addToRecentTasks(today.getId());
        tasks.addToRecentTasks(soon.getId());
        tasks.addToRecentTasks(later.getId());
        tasks.removeTask(tasks.getTask(today.getId()));
        // Later, added twice, is listed once and first, and the removed Today drops out of the
        // recent list.
        assertEquals("[Later, Soon]", names(tasks.getSmartList(Globals.RECENT)));
    }

    @Test
    public void parsersSaveTheSubtasksWhicheverConstructorMadeThem()
    {
        // A checklist Trip with one subtask Pack, the subtasks nested as tasks inside tasks.
        String trip = "{\"id\":\"t1\",\"name\":\"Trip\",\"ownerId\":\"a9\",\"position\":0,\"subTasksCount\":1,\"tasks\":{\"tasks\":"
                + "[{\"id\":\"t2\",\"name\":\"Pack\",\"position\":0,\"subTasksCount\":0,\"tasks\":{\"tasks\":[]}}]}}";
        assertEquals("Pack", new ChecklistsParserJson(trip, new TaskDAO(), context).parseChecklist().getName());
        // This constructor takes its JSON later through setJson; the saved template, renamed Camp,
        // must still reload with Pack under it.
        ChecklistsParserJson templates = new ChecklistsParserJson(context);
        templates.setJson(trip.replace("Trip", "Camp"));
        assertEquals("[Pack@0/0]", tree(tasks.getTreeChecklist(templates.parseChecklistTemplate(false).getId(), 1)));
    }

    private void due(Task task, int days)
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Locale.US keeps the date digits plain whatever the default locale; days of -1 give
        // yesterday's date at 10:00.
        tasks.setReminder(task, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), "10:00", "none");
    }

    @Test
    public void deleteIsUndoneWithTheSubtasksDeletedTogether()
    {
        Task party = add(null, "Party", 0);
        add(party, "Cake", 0);
        Task music = add(party, "Music", 1);
        add(party, "Games", 2);
        add(music, "Speakers", 0);
        Task old = add(music, "Old", 1);
        // Old is deleted on its own first, so the later undo must not bring it back.
        tasks.removeTask(tasks.getTask(old.getId()));

        Task removed = tasks.getTask(music.getId());
        long stamp = tasks.removeTask(removed);
        // The stamp removeTask returns is put on the task object that undoRemoveTask then
        // receives.
        removed.setTimestamp(stamp);
        Task left = tasks.getTreeChecklist(party.getId(), Task.UNLIMITED_LEVELS);
        // Games closes the gap at 1 and the parent's count drops to two.
        assertEquals("[Cake@0/0, Games@1/0]", tree(left));
        assertEquals(2, left.getSubtasksCount());

        assertTrue(tasks.undoRemoveTask(removed));
        Task restored = tasks.getTreeChecklist(party.getId(), Task.UNLIMITED_LEVELS);
        // Music returns to position 1 with Speakers, Games goes back to 2, and Music counts one
        // subtask.
        assertEquals("[Cake@0/0, Music@1/0, Speakers@0/1, Games@2/0]", tree(restored));
        assertEquals(3, restored.getSubtasksCount());
        assertEquals(1, restored.getOrderedSubTasks().get(1).getSubtasksCount());
    }
}
