package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.api.parsers.models.ContactsJSON;
import com.norrilia.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the contacts of a users/full reply into Contact models, and offers a cache to look them
 * up by server id while the same sync stores the checklists.
 */
public class ContactsParserJson extends JsonParser {

    private ContactsJSON contactsJSON;
    private List<Contact> contacts = new ArrayList<Contact>();

    public ContactsParserJson(ContactsJSON contactsJSON) {
        this.contactsJSON = contactsJSON;
    }

    /**
     * Never null: a reply without contacts gives an empty list.
     */
    public List<Contact> parse() {
        contacts = new ArrayList<Contact>();
        if (contactsJSON != null && contactsJSON.getContacts() != null) {
            for (ContactJSON jContact : contactsJSON.getContacts()) {
                contacts.add(parseContact(jContact, new Contact()));
            }
        }
        return contacts;
    }

    /**
     * Over the contacts of the last parse.
     */
    public ContactCache getContactCache() {
        return new ContactCache(contacts);
    }

    /**
     * Copies the server's values into contact and returns it.
     */
    public static Contact parseContact(ContactJSON jContact, Contact contact) {
        contact.setExtContactId(jContact.getContactId());
        contact.setExtAccountId(jContact.getAccountId());
        contact.setEmail(jContact.getEmail());
        contact.setName(jContact.getName());
        contact.setAvatar(jContact.getAvatar());
        contact.setStatus(jContact.getStatus());
        contact.setInviter(jContact.isInviter());
        return contact;
    }
}
