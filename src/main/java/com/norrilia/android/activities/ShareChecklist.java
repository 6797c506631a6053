/*
 * Shows who a checklist is shared with, and lets the user invite more contacts or stop sharing
 * with one. onCreate reads the task id and builds the toolbar and list. onResume reloads the task
 * and starts LoadContactsList, which reads the share ids from the root of the task's hierarchy and
 * looks up those contacts in the background. It also puts the signed-in user first, so row 0 is
 * always the user; stopSharingConfirm relies on this to refuse unsharing self. Invites run in
 * InviteContacts, started for a result, and a successful return reloads the list.
 */
package com.norrilia.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrilia.android.adapters.AssignContactsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.ArrayList;

/**
 * Lists the contacts a checklist is shared with
 */
public class ShareChecklist extends BaseActivity {

    AssignContactsAdapter adapter;
    TaskController taskController;
    ContactController contactController;
    /**
     * Zero means no usable id was passed, and onCreate then leaves the page.
     */
    long taskId;
    /**
     * Fetched again in every onResume, and read by LoadContactsList, inviteContacts and
     * stopSharing.
     */
    public Task task;
    ShareChecklist context;
    ListView listView;

    Toolbar toolbar;

    /**
     * Request code for the invite screen, matched again in onActivityResult.
     */
    private static final int RESULT_INVITE_CONTACTS = 255;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_assign);
        context = this;
        taskController = new TaskController(context);
        contactController = new ContactController(context);

        try {
            // A missing extras bundle throws here and is swallowed, leaving taskId at 0 so the
            // check below closes the page.
            taskId = getIntent().getExtras().getLong("EXTRA_DESTINATION");
        } catch(Exception e) {
        }

        if(taskId == 0) {//we have an unexpected situation, go home
            goBack();
        } else { //we're good

            toolbar = (Toolbar)findViewById(R.id.toolbar);
            setNavigationIcon(toolbar);
            toolbar.inflateMenu(R.menu.assign_menu);
            tintMenu(toolbar.getMenu(), R.attr.colorIcons, R.attr.colorAccent);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.page_shareChecklist_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            adapter = new AssignContactsAdapter(context);
            listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(adapter);

        } //end - if-else check for required params

    } //end - onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu and add items to the action bar.
        getMenuInflater().inflate(R.menu.assign_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Every item other than help opens the invite screen, whatever its id.
        if(itemId == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "share-checklist", null, null);
            String url = "https://support.example/knowledgebase/articles/278447";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        } else { //invite action
            inviteContacts();
        }

        return true;
    }

	@Override
	public void onResume() {
        super.onResume();
        // Fetched again on each resume, so a task that no longer exists returns null and closes
        // the page instead of loading contacts.
        this.task = taskController.getTask(taskId);

        if (this.task ==  null) {
            goBack();
        } else {
            new LoadContactsList().startTask();
        }

	} //end - onResume

    public void inviteContacts() {
        Intent intent = new Intent(context, InviteContacts.class);
        Bundle bundle = new Bundle();
        // The invite screen receives the fromAssign flag and the whole task object, serialized
        // into the bundle.
        bundle.putBoolean("fromAssign", true);
        bundle.putSerializable("task", this.task);
        intent.putExtras(bundle);
        startActivityForResult(intent,RESULT_INVITE_CONTACTS);
        transitionInto();
    }

    /**
     * Reload the contacts after inviting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the invite screen starts a load here; any other request
        // code or result does nothing.
        if (resultCode == RESULT_OK && requestCode == RESULT_INVITE_CONTACTS) {
            new LoadContactsList().startTask();
        }
    }    //end - onActivityResult

    public void onBackPressed() {
        goBack();
    } //end - onBackPressed

    public void goBack() {
        // Every exit path reports RESULT_RELOAD_ALL to the caller, including the early exit when
        // there is no task id.
        setResult(BaseFragment.RESULT_RELOAD_ALL);
        finish();
        transitionBack();
    }

    public void stopSharingConfirm(final int position) {
        // Index 0 always holds the signed-in user, inserted by LoadContactsList, so a tap on it is
        // ignored.
        if(position == 0) { //don't allow stopSharing on self
            return;
        }

        final Contact contact = adapter.getContact(position);

        if(contact != null) {

            // The message carries a {name} placeholder, which stays as it is when the contact has
            // no name.
            String msg = context.getResources().getString(R.string.page_assign_stopShare);

            if(contact != null && contact.getName() != null) {
                msg = msg.replace("{name}", contact.getName());
            }

            new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.popup_confirm))
                .setMessage(msg)
                .setNegativeButton(context.getResources().getString(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(context.getResources().getString(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the position is passed, so stopSharing looks the contact up
                                // again at the moment the user confirms.
                                stopSharing(position);
                            }
                        }).create().show();

        } //end - if we have a good contact

    }

    protected void stopSharing(int position) {

        Contact contact = adapter.getContact(position);

        if(contact != null) {
            // The share-toggle event is logged before the controller runs, so it is recorded even
            // when unsharing fails.
            ChecklistLogger.event(context, "checklist", "share-toggle", "false", null);
            // The row is removed only when the controller reports success; on false the list stays
            // unchanged.
            if (taskController.unShareTask(task, contact)) {
                adapter.removeContact(contact);
            }
        }

    }

    class LoadContactsList extends ChecklistAsyncTask<Void, Void, ArrayList<Contact>> {

        public LoadContactsList() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {

            // Sharing is read from the root of the task's hierarchy rather than the task itself,
            // so every task under one root shows the same contacts.
            Task root = taskController.getRootTask(task);
            String sharedContactIds = root.getCommaSeparatedShareAccountContactIds();

            if(AppConfig.isDebug()) {
                Log.d("AssignContact", "LoadContactsList.shared accounts/contacts:"+sharedContactIds);
            }

            ArrayList<Contact> tempContactsList = new ArrayList<Contact>();
            // A blank id string skips the lookup and leaves an empty list, so only the user row
            // appears. For example, "12,15" gives two looked-up contacts plus the user, three rows
            // in all.
            if(sharedContactIds.trim().length() > 0) {
                tempContactsList = (ArrayList<Contact>)contactController.getContactsFromContactIds(
                        sharedContactIds, false);
            }

            //Always add the logged in user as a contact
            Contact me = new Contact();
            // The stored username serves as both name and email. When none is stored, the name
            // falls back to the page_assign_me string and the email to an empty string.
            me.setName(Globals.getString("username", getResources().getString(R.string.page_assign_me), context));
            me.setEmail(Globals.getString("username", "", context));
            me.setStatus(Contact.STATUS_ACTIVE);
            tempContactsList.add(0, me); //this will ensure self is the first in the list

            return tempContactsList;

        }

        @Override
        protected void onPostExecute(ArrayList<Contact> result) {
            // Runs on the UI thread and replaces the adapter's whole list with the fresh result.
            adapter.setContacts(result);
        }

    }

}
