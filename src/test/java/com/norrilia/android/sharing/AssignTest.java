/*
 * Drives the app's UI to assign tasks in a shared checklist to a contact, then checks the result
 * on the server. Bea invites Ann, and Ann accepts. Ann then builds "Trip" with three subtasks and
 * shares it with Bea. Ann assigns one task from its row's avatar and two more at once in
 * multi-select mode. A fresh sign-in then checks that every subtask carries Bea's contact id. The
 * helpers work the latest AlertDialog and poll a row's avatar text until it changes.
 */
package com.norrilia.android.sharing;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.fragments.ChecklistFragment;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AssignTest extends SharingTestBase
{
    @Test
    public void assignOneTaskAndSeveral() throws Exception
    {
        // Bea and Ann are contacts, and Ann's "Trip" is shared with Bea
        signIn(BEA);
        new ContactController(app).add(ANN, "Ann", null);
        sync();
        signIn(ANN);
        // Bea is in Ann's local store only because Ann's sign-in full sync brought down the
        // invitation Bea's sync sent.
        Contact bea = new ContactDAO().loadByEmail(BEA);
        new ContactController(app).accept(bea);
        TaskController tasks = new TaskController(app);
        Task trip = tasks.add(null, "Trip", 0, true);
        String[] names = {"Passport", "Tickets", "Socks"};
        for (int i = 0; i < names.length; i++)
        {
            // Passing i as the position gives 0, 1 and 2, so the subtasks keep the order Passport,
            // Tickets, Socks.
            tasks.add(trip, names[i], i, true);
        }
        // The checklist is shared before the sync, so the tasks and the share go out in the same
        // latest sync.
        tasks.shareTask(trip, bea);
        sync();

        // Both extras are needed: the destination is Trip's id, and the main type opens it as a
        // checklist instead of the dashboard.
        Main main = launch(Main.class, new Intent().putExtra(Main.EXTRA_DESTINATION, trip.getId())
                .putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST));
        RecyclerView list = main.findViewById(R.id.content_container).findViewById(R.id.listView);

        // one task, from its avatar
        row(list, "Passport").findViewById(R.id.avatarText).performClick();
        // Bea is listed under the first and last name given when her account was made, not the
        // "Ann"-style name used in ContactController.add.
        pickInDialog("Bea Best");
        avatarShows(list, "Passport", "BB");

        // several at once
        shadowOf(main).clickMenuItem(R.id.menu_multi);
        row(list, "Tickets").findViewById(R.id.title).performClick();
        row(list, "Socks").findViewById(R.id.title).performClick();
        ((ChecklistFragment) main.contentFragment).switchCommand(R.id.menu_multi_assign);
        pickInDialog("Bea Best");
        // Only Socks is polled in the UI; the server loop below covers Tickets as well.
        avatarShows(list, "Socks", "BB");
        sync();

        // the server keeps all three assigned to Bea
        signIn(ANN);
        long beaId = new ContactDAO().loadByEmail(BEA).getId();
        // The root list's first subtask is Trip, Ann's only checklist, and its subtasks are the
        // three items.
        for (Task task : new TaskController(app).getTasksList(0).getSubTasks().get(0).getSubTasks())
        {
            // Using the task name as the message tells which of the three lost its assignment.
            assertEquals(task.getName(), beaId, task.getAssignedTo());
        }
    }

    private static void pickInDialog(String name)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every row whose text matches is clicked; if none matches, nothing is clicked and the
        // following avatar wait fails instead.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
        {
            if (name.equals(dialog.getListView().getItemAtPosition(i).toString()))
            {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
    }

    private static void avatarShows(final RecyclerView list, final String task, final String initials) throws Exception
    {
        // The list is laid out again before each lookup, so a row rebound after the assignment
        // shows its new text.
        waitFor(initials + " on " + task, () -> initials.contentEquals(
                ((TextView) row(layout(list), task).findViewById(R.id.avatarText)).getText()));
    }
}
