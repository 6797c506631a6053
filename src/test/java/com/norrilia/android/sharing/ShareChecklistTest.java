/*
 * Checks that Ann can share a checklist by inviting Bea from the share list. The checklist then
 * reaches Bea on her next full sync. Removing Bea from the list takes it off Bea's device again.
 * Each step is synced before the other person signs in, so her view comes from the server.
 */
package com.norrilia.android.sharing;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.ShareChecklist;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareChecklistTest extends SharingTestBase
{
    @Test
    public void shareAndStopSharing() throws Exception
    {
        signIn(ANN);
        Task trip = new TaskController(app).add(null, "Trip", 0, true);
        sync();
        // The destination extra is keyed by the literal string, not by Main's constant.
        Intent open = new Intent().putExtra("EXTRA_DESTINATION", trip.getId());

        // invite Bea from the share list, which shares the checklist with her
        ShareChecklist share = launch(ShareChecklist.class, open);
        shadowOf(share).clickMenuItem(R.id.menu_add);
        InviteContacts invite = (InviteContacts) next(share);
        ((EditText) invite.findViewById(R.id.searchField)).setText(BEA);
        invite.findViewById(R.id.addButton).performClick();
        // The first positive click sends the invitation; the neutral click answers a second
        // dialog, after which the invite screen finishes.
        clickDialog(DialogInterface.BUTTON_POSITIVE); // invite
        clickDialog(DialogInterface.BUTTON_NEUTRAL);  // she has not answered yet
        assertTrue(invite.isFinishing());
        sync();
        ListView shared = launch(ShareChecklist.class, open).findViewById(R.id.list);
        row(shared, BEA);
        // Ann is also listed, under her own email.
        row(shared, ANN); // the signed-in user heads the list under her own name

        // it reaches Bea on her next sync
        signIn(BEA);
        assertTrue(checklists().contains("Trip"));

        // Ann stops sharing it
        signIn(ANN);
        // Trip is read again from what the full sync stored, rather than reusing the object made
        // before signing out.
        trip = new TaskController(app).getTasksList(0).getSubTasks().get(0);
        share = launch(ShareChecklist.class, new Intent().putExtra("EXTRA_DESTINATION", trip.getId()));
        ListView list = share.findViewById(R.id.list);
        row(list, BEA).findViewById(R.id.remove).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The list is laid out again so the removed row is gone before no row is checked for Bea's
        // email.
        assertFalse(shows(layout(list), BEA));
        sync();
        signIn(BEA);
        assertFalse(checklists().contains("Trip"));
    }
}
