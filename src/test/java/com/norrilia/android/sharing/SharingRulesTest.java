/*
 * Checks the sharing rules behind the contact and share screens. Each test builds its state
 * through the controllers and syncs between sign-ins, so each person's view comes from the server.
 * The tests cover invite-screen validation, search and the pending counter, and sharing from a
 * subtask. They also cover a member leaving a checklist, and that removing a contact clears both
 * shares and assignments. The last test covers template links without an account and repeated
 * welcome templates; its link helper builds an explicit intent to DeepLink.
 */
package com.norrilia.android.sharing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.DeepLink;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.activities.ShareChecklist;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingRulesTest extends SharingTestBase
{
    /** The add button follows validEmail, the search matches names and emails, accepting clears the pending row. */
    @Test
    public void inviteScreenRules() throws Exception
    {
        signIn(BEA);
        new ContactController(app).add(ANN, "Ann", null);
        sync();
        signIn(ANN);
        // Bea's invitation, brought down by the full sync, sets the pending-contacts count to 1.
        assertEquals(1, Globals.getInteger("PENDING_CONTACTS", 0, app));

        InviteContacts invite = launch(InviteContacts.class);
        // The rejected inputs are empty, no at sign, a domain without a dot, and a space in the
        // name part.
        for (String bad : new String[] {"", "ann", "ann@example", "ann b@example.com"})
        {
            assertFalse(bad, invite.validEmail(bad));
        }
        assertTrue(invite.validEmail("ann.able@example.co.uk"));
        final ListView list = invite.findViewById(R.id.list);
        EditText search = invite.findViewById(R.id.searchField);
        // Upper-case "BEST" still finds "Bea Best", so the search ignores case and matches the
        // last name.
        search.setText("BEST");
        row(list, "Bea Best");
        search.setText("nobody");
        waitFor("no rows", () -> layout(list).getChildCount() == 0);
        search.setText("");
        // Clearing the search brings the pending row back; clicking it accepts Bea and drops the
        // count to 0.
        row(list, "Bea Best").performClick();
        assertEquals(0, Globals.getInteger("PENDING_CONTACTS", 0, app));

        Main main = launch(Main.class, dashboard());
        // Waiting for the templates row first means the missing pending row is not just a
        // dashboard that has not been built yet.
        waitFor("the dashboard", () -> main.findViewById(R.id.menu_templates) != null);
        assertNull(main.findViewById(R.id.pendingContacts));
    }

    /** Sharing a task shares its whole checklist; Bea, a member, stops sharing with Ann and so leaves it. */
    @Test
    public void memberLeavesSharedChecklist() throws Exception
    {
        signIn(ANN);
        Contact bea = new ContactController(app).add(BEA, BEA, null);
        // Adding the same email again with another name returns the same contact, not a duplicate.
        assertEquals(bea.getId(), new ContactController(app).add(BEA, "Bea", null).getId());
        TaskController tasks = new TaskController(app);
        Task trip = tasks.add(null, "Trip", 0, true);
        Task socks = tasks.add(trip, "Socks", 0, true);
        assertTrue(tasks.shareTask(socks, bea));
        // Socks was shared, but Trip, its parent, now lists Bea, so the share covers the whole
        // checklist.
        assertTrue(new TaskDAO().load(trip.getId()).hasContact(bea.getId()));
        sync();

        signIn(BEA);
        trip = new TaskController(app).getTasksList(0).getSubTasks().get(0);
        ShareChecklist share = launch(ShareChecklist.class, new Intent().putExtra("EXTRA_DESTINATION", trip.getId()));
        ListView list = share.findViewById(R.id.list);
        row(list, "Ann Able").findViewById(R.id.remove).performClick();
        // Checked before confirming: the first row is the signed-in user, and its remove button is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.remove).getVisibility()); // oneself stays
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Trip leaves Bea's device at once, before any sync.
        assertTrue(checklists().isEmpty());
        sync();
        signIn(BEA);
        assertTrue(checklists().isEmpty());
        signIn(ANN);
        // After Bea's sync, Ann still has Trip, but no one is sharing it.
        assertFalse(new TaskController(app).getTasksList(0).getSubTasks().get(0).hasContacts());
    }

    /** Removing a contact stops sharing with it and clears its assignments; the other side loses both. */
    @Test
    public void removingContactStopsSharing() throws Exception
    {
        signIn(BEA);
        new ContactController(app).add(ANN, "Ann", null);
        sync();
        signIn(ANN);
        ContactController contacts = new ContactController(app);
        Contact bea = new ContactDAO().loadByEmail(BEA);
        contacts.accept(bea);
        TaskController tasks = new TaskController(app);
        Task trip = tasks.add(null, "Trip", 0, true);
        Task socks = tasks.add(trip, "Socks", 0, true);
        tasks.shareTask(trip, bea);
        // Socks is assigned after the share so the removal below has an assignment to clear.
        tasks.assignTask(socks, bea.getId(), bea.getSmartAvatar());
        sync();

        assertTrue(contacts.removeContact(bea.getId()));
        assertFalse(new TaskDAO().load(trip.getId()).hasContacts());
        // A cleared assignment reads as 0.
        assertEquals(0, new TaskDAO().load(socks.getId()).getAssignedTo());
        sync();
        signIn(BEA);
        assertTrue(checklists().isEmpty());
        // Bea's side loses both the checklist and Ann as a contact.
        assertNull(new ContactDAO().loadByEmail(ANN));
    }

    /** A link to no template fails; without an account a template already on the device is not made twice,
     * and a reset with the welcome checklists present adds none twice. */
    @Test
    public void templateLinkAndWelcomeRules() throws Exception
    {
        DeepLink missing = launch(DeepLink.class, link("no-such-template"));
        // A slug that matches no template makes DeepLink finish and show the failure toast.
        waitFor("the failure", missing::isFinishing);
        assertEquals(app.getString(R.string.page_deepLink_failed), ShadowToast.getTextOfLatestToast());

        // No one is signed in, so both attempts run on the device only.
        for (int i = 0; i < 2; i++)
        {
            // The toast from the failed link is reset so it cannot satisfy the wait below early.
            ShadowToast.reset();
            DeepLink deepLink = launch(DeepLink.class, link("moving-house"));
            row((ListView) deepLink.findViewById(R.id.list), "Change address");
            shadowOf(deepLink).clickMenuItem(R.id.menu_ok);
            // Either outcome ends the wait: a started activity, or the failure toast if the copy
            // is refused.
            waitFor("the customizing", () -> shadowOf(deepLink).getNextStartedActivity() != null
                    || app.getString(R.string.page_deepLink_failed).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Two attempts still leave one "Moving house".
        assertEquals(1, Collections.frequency(checklists(), "Moving house"));

        TemplateController templates = new TemplateController(app);
        assertTrue(templates.addWelcomeTemplates());
        // The second call returns false because the welcome checklists are already present.
        assertFalse(templates.addWelcomeTemplates());
        List<String> once = checklists();
        launch(Settings.class).findViewById(R.id.reset).performClick();
        waitFor("the reset", () -> app.getString(R.string.page_settings_reset_completed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(once.size(), checklists().size());
        // The same count and no repeated names mean the reset added no welcome checklist twice.
        assertEquals(once.size(), new HashSet<>(checklists()).size());
    }

    private static Intent link(String slug)
    {
        // The class is set by package name so the link opens DeepLink without resolving the URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8642/t/" + slug))
                .setClassName("com.norrilia.android", DeepLink.class.getName());
    }
}
