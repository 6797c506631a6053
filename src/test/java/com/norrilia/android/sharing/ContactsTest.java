package com.norrilia.android.sharing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends SharingTestBase
{
    @Test
    public void contacts() throws Exception
    {
        signIn(BEA);
        new ContactController(app).add(ANN, "Ann", null); // Bea invites Ann from her phone
        sync();
        signIn(ANN);

        // Ann accepts from the pending-contacts row of her dashboard
        Main main = launch(Main.class, dashboard());
        waitFor("the pending-contacts row", () -> main.findViewById(R.id.pendingContacts) != null);
        main.findViewById(R.id.pendingContacts).performClick();
        InviteContacts invite = (InviteContacts) next(main);
        ListView list = invite.findViewById(R.id.list);
        row(list, "Bea Best").performClick();
        sync();
        assertEquals(0, new ContactDAO().loadByEmail(BEA).getStatus());

        // Contacts from Settings: an invalid email keeps the add button off, a valid one invites
        Settings settings = launch(Settings.class);
        settings.findViewById(R.id.contacts).performClick();
        invite = (InviteContacts) next(settings);
        list = invite.findViewById(R.id.list);
        EditText search = invite.findViewById(R.id.searchField);
        View add = invite.findViewById(R.id.addButton);
        search.setText("carl@example");
        assertFalse(add.isClickable());
        search.setText("carl@example.com");
        assertTrue(add.isClickable());
        add.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        row(list, "carl@example.com");
        sync();
        assertNotNull(new ContactDAO().loadByEmail("carl@example.com").getExtContactId());

        // re-send the invitation to Carl, who has not answered
        search.setText("");
        row(list, "carl@example.com").performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(new CommandDAO().getNextCommand());
        sync();
        assertNull(new CommandDAO().getNextCommand());

        // remove Carl; the decline carries its client id, so a replay of it is answered alike
        row(list, "carl@example.com").findViewById(R.id.remove).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Command decline = new CommandDAO().getNextCommand();
        sync();
        assertTrue(decline.execute(app));

        // the address book is offered once the permission is granted
        RoboCursor book = new RoboCursor();
        book.setColumnNames(Arrays.asList("_id", "display_name", "photo_id", "data1", "contact_id"));
        book.setResults(new Object[][] {{1L, "Dan Dune", null, "dan@example.com", 1L}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, book);
        shadowOf(invite.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.onRequestPermissionsResult(22, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        row(list, "Dan Dune").performClick();
        int rows = list.getAdapter().getCount();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(rows + 1, list.getAdapter().getCount());
        sync();

        // what the server keeps: Ann's contacts after a full sync, and Bea's side
        signIn(ANN);
        assertNull(new ContactDAO().loadByEmail("carl@example.com"));
        assertEquals(1, new ContactDAO().loadByEmail("dan@example.com").getStatus());
        signIn(BEA);
        assertEquals(0, new ContactDAO().loadByEmail(ANN).getStatus());
        // the same contact loaded twice is one contact in a set
        assertTrue(new HashSet<>(Arrays.asList(new ContactDAO().loadByEmail(ANN))).contains(new ContactDAO().loadByEmail(ANN)));

        // Bea removes Ann, whom a search shows; the next search does not bring her back
        InviteContacts beas = launch(InviteContacts.class);
        ListView found = beas.findViewById(R.id.list);
        EditText searchBea = beas.findViewById(R.id.searchField);
        row(found, "Dan Dune");
        searchBea.setText("ann");
        waitFor("the search", () -> found.getAdapter().getCount() == 1);
        row(found, ANN).findViewById(R.id.remove).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        searchBea.setText("an");
        waitFor("the next search", () -> found.getAdapter().getCount() > 0);
        assertEquals(1, found.getAdapter().getCount());
    }
}
