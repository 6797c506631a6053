/*
 * Manages contacts stored locally through ContactDAO, merges them with device address book entries
 * for lookups, and records outgoing contact changes as commands queued in the SyncManager. Local
 * edits such as add, removeContact, sendInvite and accept change the database and then queue an
 * Invite, Decline or Accept command. The Ext methods apply changes received as ContactJSON or by
 * external id and queue no command of their own. Removing a contact first unshares with it every
 * sub-task of the list TaskController returns for id 0.
 */
package com.norrilia.android.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.contact.Accept;
import com.norrilia.android.api.commands.contact.Decline;
import com.norrilia.android.api.commands.contact.Invite;
import com.norrilia.android.api.gcm.MessageProcessorException;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

public class ContactController {

	/**
	 * Collaborators are built once per controller from the same Context.
	 */
	SyncManager syncManager;
	ContactDAO contactDAO;
	TaskController taskController;
	Context context;

	public ContactController(Context context){
		this.syncManager = new SyncManager(context);
		this.contactDAO = new ContactDAO();
		this.taskController = new TaskController(context);
		this.context = context;
	}

    /**
     * Resolves a contact-id string through the DAO, which handles the string's format and the
     * excludeCommander filter.
     */
    public List<Contact> getContactsFromContactIds(String contactIds, boolean excludeCommander) {
        return this.contactDAO.loadActiveOrPendingFromContactIds(contactIds, excludeCommander);
    }

	// Gets the list of contacts
	public List<Contact> getContacts(String contactLike){
		// Load native contacts
		List<Contact> nativeContacts = null;
        // Without the permission, only Checklist contacts are returned.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS")==PackageManager.PERMISSION_GRANTED){
            // The permission is checked on every call, so a grant made later takes effect on the
            // next lookup without a new controller.
            nativeContacts = this.loadNativeContacts(contactLike);
        }

		// Load contacts from Checklist
		List<Contact> checklistContacts = this.loadChecklistContacts(contactLike);

		// Merge contacts
		return mergeContacts(checklistContacts, nativeContacts);
	}

	// Merges the Checklist and the native list of contacts
	private List<Contact> mergeContacts(List<Contact> checklistContacts, List<Contact> nativeContacts){

		// Three outcomes. Both lists null gives null, and a null Checklist list gives the native
		// list. Otherwise the native entries are appended to the Checklist list itself, which is
		// returned. With 2 Checklist and 3 native contacts the result has 5 entries, and a person
		// present in both appears twice, since nothing here matches entries by email.
		List<Contact> result = null;
        // Match contacts
        if (nativeContacts!=null){

            if (checklistContacts == null){
                result = nativeContacts;
            } else {

                // Merge Native contacts into Checklist contacts
                for (Contact contact : nativeContacts) {
                    checklistContacts.add(contact);
                }

                result = checklistContacts;
            }
        }else {
			result = checklistContacts;
		}

		return result;
	}

	// Updates a native contact if it matches a given contact
	private boolean isMatchContact(Contact checklistContact, List<Contact> contacts){

		// The email comparison is exact and case-sensitive, and native entries with no email never
		// match. Only the first match is updated: the Checklist contact's id, name, status, avatar
		// and external ids are copied onto it, and it is flagged as merged and as a Checklist
		// contact.
		boolean result = false;
        if (contacts!=null){

            // Find a match in native list
            String nativeEmail;
            for (Contact contact : contacts) {

                // Match
                nativeEmail = contact.getEmail();
                if (nativeEmail != null && nativeEmail.equals(checklistContact.getEmail())) {
                    contact.setChecklistContact(true);
                    contact.setAvatar(checklistContact.getAvatar());
                    contact.setExtAccountId(checklistContact.getExtAccountId());
                    contact.setExtContactId(checklistContact.getExtContactId());
                    contact.setId(checklistContact.getId());
                    contact.setInviter(checklistContact.isInviter());
                    contact.setName(checklistContact.getName());
                    contact.setStatus(checklistContact.getStatus());
                    contact.setMerged(true);

                    result = true;

					break;
				}
			}
		}else{
			Log.e("ContactController", "isMatchContact:nativeList is null");

		}

		return result;
	}

	// Loads the contacts from Checklist DB
	public List<Contact> loadChecklistContacts(String contactLike){

		return contactDAO.loadActiveOrPending(contactLike);
	}

	// Loads the contacts from native Android list, those whose name or email holds contactLike
	// when it is given
	public ArrayList<Contact> loadNativeContacts(String contactLike){

		ContentResolver cr = context.getContentResolver();

		// Column order matters: the loop reads the display name at index 1, the photo id at 2 and
		// the email address (DATA) at 3.
		final String[] PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.PHOTO_ID, ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID, };


		// Sorts entries whose display name has no '@' ahead of names that contain one, then by
		// name, then by address ignoring case.
		String order = "CASE WHEN "
				+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
				+ ", "
				+ ContactsContract.CommonDataKinds.Email.DATA
				+ " COLLATE NOCASE";
		// Drops rows whose address is empty.
		String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
		String[] filterArgs = null;
		if (contactLike != null) {
			filter += " AND (" + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " LIKE ? OR "
					+ ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?)";
			// The search text is bound as arguments rather than spliced into the SQL, and wrapped
			// in % for a substring match; for example, "ann" matches the name Joanna or any
			// address containing ann.
			filterArgs = new String[] { "%" + contactLike + "%", "%" + contactLike + "%" };
		}

		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, filterArgs, order);

		
		// Stays null when the query finds no rows, so callers get null rather than an empty list.
		ArrayList<Contact> contactList = null;
		try {
			if (cur.moveToFirst()) {
				contactList = new ArrayList<Contact>();
				do {

					String name = cur.getString(1);
					String email = cur.getString(3);
					// Rows without a display name are left out.
					if (name != null) {
						Contact contact = new Contact();
						contact.setName(name);
						contact.setEmail(email);
						
						try {
							
							String photoId = cur.getString(2);
							if (photoId != null && photoId.trim().length() > 0) {
								// A non-numeric photo id only costs the avatar; the contact is
								// still added.
								int pid = Integer.parseInt(photoId);
								String uri = this.getImageUri(pid);
								contact.setAvatar(uri);
							}
						} catch (NumberFormatException e){
							e.printStackTrace();
						}
						contactList.add(contact);
					}
					
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// Any other failure while reading rows is swallowed, and the method then returns
			// whatever list was built so far, or null.
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return contactList;

	}
	
	String getImageUri(int i) {
		
	    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, i);
		return contactPhotoUri.toString();
	}


	// Adds a new contact by email
	public Contact add(String email, String name, String avatar){

		// Try to load existing
		Contact contact = contactDAO.loadByEmail(email);
		// An existing contact with this email is returned as is; in that case the name and avatar
		// arguments are ignored and no invite is queued.
		if (contact == null){
			contact = new Contact();
			contact.setEmail(email);
			contact.setName(name);
			contact.setAvatar(avatar);
			// New contacts start with status 1 and as non-inviters.
			contact.setStatus(1);
			contact.setInviter(false);

			// Saves the Contact
			contact = this.contactDAO.insert(contact);
			if (contact == null){
				return null;
			}else {
				// Save the command in sync PendingCommands
				Command command = new Invite(contact.getId());
				// Queued only after the insert, because the Invite command needs the id the DAO
				// assigned.
				syncManager.add(command);
			}
		}
		return contact;
	}

    /**
     * Stores a contact received from outside with all of its fields taken from the JSON and queues
     * no command; returns false only when the insert fails.
     */
    public boolean inviteExt(ContactJSON extContactJSON) {

        // Save the Contact in DB
        Contact contact = new Contact();
        contact.setExtContactId(extContactJSON.getContactId());
        contact.setExtAccountId(extContactJSON.getAccountId());
        contact.setEmail(extContactJSON.getEmail());
        contact.setName(extContactJSON.getName());
        contact.setAvatar(extContactJSON.getAvatar());
        contact.setStatus(extContactJSON.getStatus());
        contact.setInviter(extContactJSON.isInviter());

        // Saves the Contact
        contact = this.contactDAO.insert(contact);
        if (contact == null) {
            return false;
        }

        return true;
    }

	public boolean removeContact(long contactId){

        // Stays false when the id is unknown or the delete fails.
        boolean result = false;

        Contact contact = this.contactDAO.load(contactId);
        if (contact != null) {
            // Remove this contact from any shared cards
            try {
                // Unsharing runs before the delete, and a MessageProcessorException from it is
                // ignored so the contact is still deleted.
                this.removeSharedTasksForContact(contact);
            } catch (MessageProcessorException ex) {
            }

            boolean deleteSucceed = contactDAO.delete(contact.getId());
            if (deleteSucceed){
                // Send message ONLY if external (active)
                if (contact.getExtContactId() != null){
                    Command command = new Decline(contact.getExtContactId());
                    syncManager.add(command);
                }
                result = true;
            }
        }

		return result;
	}

    // Declines an External (created by this user) contact
    public boolean declineExt(String extContactId) throws MessageProcessorException {

        // Unlike removeContact, an unsharing failure here propagates and stops before the delete,
        // the delete result is not checked, and no Decline command is queued.
        Contact contact = this.contactDAO.loadByExt(extContactId);
        if (contact == null) {
            throw new MessageProcessorException("Could not find contact with extId:" + extContactId);
        }

        // Remove this contact from any shared cards
        this.removeSharedTasksForContact(contact);

        // Delete contact
        this.contactDAO.delete(contact.getId());

        return true;
    }

    // Remove this contact from any shared tasks
    private boolean removeSharedTasksForContact(Contact contact) throws MessageProcessorException{
        boolean result = false;
        if (contact == null) {
            return result;
        }

        // Unshare every checklist with this contact
        Task checklists = this.taskController.getTasksList(0L);
        if (checklists != null) {
            for (Task checklist : checklists.getSubTasks()) {
                this.taskController.unShareTaskExt(checklist.getExtId(), contact.getExtContactId());
            }
            result = true;
        }

        return result;
    }

    /// Sends an invitation through the commands bus
    public void sendInvite(long contactId){

        // Save the command in sync PendingCommands
        Command command = new Invite(contactId);
        // Queues an Invite for the given id without checking that the contact exists.
        syncManager.add(command);
    }

	public String getAvatar(int id){
		return contactDAO.getAvatar(id);
	}

	/* Adds an accepted contact and sends the commands bus */
	public boolean accept(Contact contact) {

        boolean result = false;

		// The object's status becomes 0 even if the database update failed, but the Accept command
		// is queued only on success.
		boolean statusSuccess = contactDAO.updateStatus(contact.getId(), 0);
		contact.setStatus(0);

		if (statusSuccess){
			// Add accepted message to Commands
			Accept acceptCommand = new Accept(contact.getId());
			syncManager.add(acceptCommand);
			result = true;
		}

		return result;
	}

    // Accepts an invitation
    public boolean acceptExt(ContactJSON extContactJSON) throws MessageProcessorException {

        boolean result = false;
        String extContactId = extContactJSON.getContactId();

        // Try to load existing
        Contact contact = this.contactDAO.loadByExt(extContactId);
        if (contact == null) {
            throw new MessageProcessorException("Could not find contact with extId:" + extContactId);
        }

        // Copy the received data into the contact
        contact.setExtContactId(extContactJSON.getContactId());
        contact.setExtAccountId(extContactJSON.getAccountId());
        contact.setEmail(extContactJSON.getEmail());
        contact.setName(extContactJSON.getName());
        contact.setAvatar(extContactJSON.getAvatar());
        contact.setStatus(extContactJSON.getStatus());
        contact.setInviter(extContactJSON.isInviter());

        // Updates the Contact
        boolean success = this.contactDAO.update(contact);
        if (!success) {
            throw new MessageProcessorException("Could not save in db contact with extId:" + extContactId);
        }

        result = true;

        return result;
    }

}
