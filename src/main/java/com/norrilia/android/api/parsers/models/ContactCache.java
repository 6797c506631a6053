package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks contacts up by their server ids among the contacts a full sync is storing, instead of in
 * the database. It holds the same Contact objects that ContactDAO.insert later gives their local
 * ids, so an id is read at lookup time; a contact not stored (id 0) is not found. The caller may
 * clear its own list: the cache keeps its own maps.
 */
public class ContactCache {

    private Map<String, Contact> byContactId = new HashMap<String, Contact>();
    private Map<String, Contact> byAccountId = new HashMap<String, Contact>();

    public ContactCache(List<Contact> contacts) {
        for (Contact contact : contacts) {
            if (contact.getExtContactId() != null) byContactId.put(contact.getExtContactId(), contact);
            if (contact.getExtAccountId() != null) byAccountId.put(contact.getExtAccountId(), contact);
        }
    }

    public Long getIdByContactId(String contactId) {
        return storedId(contactId == null ? null : byContactId.get(contactId));
    }

    public Long getIdByAccountId(String accountId) {
        return storedId(loadByAccountId(accountId));
    }

    public Contact loadByAccountId(String accountId) {
        Contact contact = accountId == null ? null : byAccountId.get(accountId);
        return storedId(contact) == null ? null : contact;
    }

    private Long storedId(Contact contact) {
        return contact == null || contact.getId() <= 0 ? null : contact.getId();
    }
}
