/*
 * Lists contacts for two purposes: managing them, or, when started with fromAssign, picking
 * someone to share a task with. onCreate wires the search field, the add button and the list, then
 * LoadContactsList fetches contacts off the main thread into InviteContactsAdapter. contactClicked
 * and removeContact take a list position and branch on whether the contact is a Checklist user,
 * pending and the inviter. They show confirmation dialogs before calling ContactController.
 * Loading, accepting and removing all rewrite the PENDING_CONTACTS and CONTACTS_COUNTER
 * preferences through updatePendingCounter. Leaving always goes through goBack.
 */
package com.norrilia.android.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.InviteContactsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.CopyPasteActionMode;

import java.util.ArrayList;
import java.util.List;

public class InviteContacts extends BaseActivity implements View.OnClickListener {

	InviteContacts context;
	InviteContactsAdapter adapter;
	ListView listView;
	EditText searchField;
	ContactController contactController;
	TaskController taskController;
	Button addButton;
	TextView edit;
	String EDIT = null;
	String DONE = null;
	/**
	 * When true, picking a contact shares task with them and closes the screen; when false,
	 * picking only updates the list.
	 */
	public boolean fromAssign = false;
	Toolbar toolbar;
	Task task;

	/**
	 * Request code that onRequestPermissionsResult matches; both places must use this same
	 * constant.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_contacts_invite);
		context = this;

		contactController = new ContactController(context);
		taskController = new TaskController(context);

		EDIT = getResources().getString(R.string.page_inviteContact_edit);
		DONE = getResources().getString(R.string.common_done);

		// Without extras, fromAssign stays false and task stays null; task is read only in the
		// fromAssign branch of addContact.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromAssign = extras.getBoolean("fromAssign");
			task = (Task) extras.get("task");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setNavigationIcon(toolbar);

		this.setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		if (fromAssign) {
			this.getSupportActionBar().setTitle(getResources().getString(R.string.page_inviteContact_title));
		} else {
			this.getSupportActionBar().setTitle(getResources().getString(R.string.page_contacts_title));
		}

		RelativeLayout add = (RelativeLayout) findViewById(R.id.add);
		add.setOnClickListener(context);

		addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(context);
		addButton.setBackgroundResource(R.drawable.add);
		// The add button starts inactive. The add row stays clickable regardless, which is why
		// onClick checks validEmail again.
		addButton.setClickable(false);

		adapter = new InviteContactsAdapter(context);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);

		searchField = (EditText) findViewById(R.id.searchField);
		searchField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Each keystroke filters the list and restyles the add button; the content
				// descriptions add-active and add-inactive mirror that state.
				adapter.filterContacts(text.toString());
				if (validEmail(text.toString())) {
					addButton.setBackgroundResource(R.drawable.add_orange);
					addButton.setClickable(true);
					addButton.setContentDescription("add-active");
				} else {
					addButton.setBackgroundResource(R.drawable.add);
					addButton.setClickable(false);
					addButton.setContentDescription("add-inactive");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		});

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			// the result of the request arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.READ_CONTACTS }, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}

		// The load starts whether or not the permission is granted; a later grant starts a second
		// load from onRequestPermissionsResult.
		new LoadContactsList().startTask();
	}

	class LoadContactsList extends ChecklistAsyncTask<Void, Void, ArrayList<Contact>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... param) {
			ArrayList<Contact> contacts = (ArrayList<Contact>) contactController.getContacts(null);
			// The counters are written on the background thread, before the list reaches the
			// adapter.
			updatePendingCounter(contacts);
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> contacts) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}

			adapter.setContacts(contacts);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help_menu, menu);
		//set menu background colors
		tintMenu(menu, R.attr.colorIcons,R.attr.colorAccent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			ChecklistLogger.event(context, "help", "invite-contact", null, null);
			String url = "https://support.example/knowledgebase/articles/278447";
			String title = getResources().getString(R.string.page_faq_title);
			OpenBrowser.navigateTo(context, url, title);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The add row and the add button share this path.
		if (id == R.id.add || id == R.id.addButton) {
			String email = searchField.getText().toString();
			if (validEmail(email)) {
				addContact(email);
			}
		}
	}

	public boolean validEmail(String email) {
		boolean valid = false;
		if (email.trim().length() != 0 && email.indexOf("@") != -1 && email.indexOf(' ') == -1) {
			String emailParts[] = email.split("@");
			if (emailParts.length >= 2 && emailParts[1].indexOf(".") != -1 && emailParts.length >= 2) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * A typed email becomes a new Contact with the email also as its name; position -1 tells
	 * addContact(int, Contact) it is not in the list yet.
	 */
	public void addContact(String email) {
		Contact contact = new Contact();
		contact.setName(email);
		contact.setEmail(email);
		showConfirmInvitationDialog(-1, contact);
	}

	public void addContact(int position, Contact contact) {
		Contact savedContact = contactController.add(contact.getEmail(), contact.getName(), contact.getAvatar());

		// When the controller returns null nothing else happens: no log, no share and no list
		// change.
		if (savedContact != null) {

			// log action
			ChecklistLogger.event(context, "contact", "invite", null, null);

			// In assign mode the task is shared at once. A pending contact then gets a dialog
			// whose OK closes the screen, while an active contact closes it immediately.
			if (fromAssign) {
				// log action
				ChecklistLogger.event(context, "checklist", "share-toggle", "true", null);

				taskController.shareTask(task, savedContact);

				// show confirmation dialog
				if (savedContact.isPending()) {
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
							context.getResources().getString(R.string.page_assign_select_pending_title)).setMessage(
							context.getResources().getString(R.string.page_inviteContact_confirm)).setNeutralButton(
							context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									goBack();
								}
							}).create();
					dialog.show();

				} else {
					goBack();
				}
			} else {

				adapter.addContact(savedContact);
				// Position -1 is pointed at the last row; for example, with 5 rows after adding,
				// it becomes 4.
				if (position == -1) {
					position = adapter.getCount() - 1;
				}
				adapter.updateContact(position, true, true);
			}
		}
	}

	public void contactClicked(int position) {
		Contact contact = adapter.getContact(position);

		// In assign mode a Checklist user is added straight away, after an accept call when they
		// are the inviter and still pending. Anyone else needs a confirmation first.
		if (fromAssign) {
			if (contact.isChecklistContact()) {
				if (contact.isInviter() && contact.isPending()) {
					ChecklistLogger.event(context, "contact", "accept", null, null);
					contactController.accept(contact);
				}

				// auto add user who is a Checklist user when sharing a task
				addContact(position, contact);

			} else {

				// confirm to user if he wants to invite someone due checklist
				// is not in his contact list
				showConfirmInvitationDialog(position, contact);
			}
		} else {
			// Outside assign mode, tapping an active Checklist contact does nothing. A pending one
			// is accepted when isInviter is true; otherwise the user is offered to send the
			// invitation.
			if (contact.isChecklistContact()) {
				if (contact.isPending()) {
					if (contact.isInviter()) {
						acceptContact(contact);

					} else {
						showPendingInvitationDialog(contact.getId());
					}
				}
			} else {
				showConfirmInvitationDialog(position, contact);
			}
		}
	}

	private void acceptContact(Contact contact) {
		// log action
		ChecklistLogger.event(context, "contact", "accept", null, null);

		// Status and counters change only when accept reports success. The contact object is
		// changed in place, and notifyDataSetChanged makes the list show it.
		boolean result = contactController.accept(contact);
		if (result) {
			contact.setStatus(Contact.STATUS_ACTIVE);

			List<Contact> contacts = adapter.getContacts();
			updatePendingCounter(contacts);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The OK button passes position and contact unchanged to addContact(int, Contact), so -1 still
	 * marks a typed email there.
	 */
	private void showConfirmInvitationDialog(final int position, final Contact contact) {
		//show confirmation dialog
		new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.popup_confirm)).setMessage(
				String.format(context.getResources().getString(R.string.popup_confirm_invitation), contact.getName()))
				.setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel
						dialog.dismiss();
					}
				}).setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						addContact(position, contact);
					}
				}).create().show();
	}

	public void removeContact(final int position) {
		final Contact contact = adapter.getContact(position);

		// Only Checklist contacts can be removed; for any other contact the method does nothing.
		if (contact.isChecklistContact()) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.page_contacts_remove_title))
					.setMessage(getResources().getString(R.string.page_contacts_remove_message)).setPositiveButton(
							getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// log action
									ChecklistLogger.event(context, "contact", "remove", null, null);

									// The row changes only if the controller reports success, and
									// the counters are then recomputed from the adapter's list.
									boolean result = contactController.removeContact(contact.getId());
									if (result) {
										// check if contact is merged
										// -> only update status to none
										if (contact.isMerged()) {
											adapter.updateContact(position, false, false);
										} else {
											adapter.removeContact(position);
										}

										List<Contact> contacts = adapter.getContacts();
										updatePendingCounter(contacts);

										adapter.notifyDataSetChanged();
									}
								}
							}).setNegativeButton(getResources().getString(R.string.common_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
		}
	}

	private void showPendingInvitationDialog(final long contactId ) {
		new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.popup_confirm))
				.setMessage(context.getResources().getString(R.string.popup_pending_invitation))
				.setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel
						dialog.dismiss();
					}
				}).setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						contactController.sendInvite(contactId);
					}
				}).create().show();
	}

	public void goBack() {
		// The caller always receives RESULT_RELOAD_ADAPTER, whether or not anything changed.
		setResult(BaseFragment.RESULT_RELOAD_ADAPTER);
		finish();
		transitionBack();
	}

	/**
	 * Counts every contact, and separately the pending ones whose isInviter is true. For example,
	 * 10 contacts with 2 such pending ones store 2 and 10. A null list stores 0 and 0 rather than
	 * keeping the old values.
	 */
	public int updatePendingCounter(List<Contact> contacts) {
		int pendingContacts = 0;
		int contactsCounter = 0;
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (contact.isPending() && contact.isInviter()) {
					pendingContacts++;
				}
				contactsCounter++;
			}
		}
		// store pendingContacts in preferences
		Globals.saveInteger("PENDING_CONTACTS", pendingContacts, context);
		// store contactsCounter in preferences
		Globals.saveInteger("CONTACTS_COUNTER", contactsCounter, context);

		return pendingContacts;
	}

	/**
	 * Only the contacts request is handled; an empty or denied result leaves the list as it was
	 * first loaded.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, reload the contacts
					new LoadContactsList().startTask();
				}
			}

		}
	}
}
