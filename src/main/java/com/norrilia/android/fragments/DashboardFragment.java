/*
 * Builds the dashboard list, drawing it all through one ChecklistBaseAdapter: smart-list header
 * rows (home, important, today, this week, recent, feedback, pending contacts, invite hint,
 * expired login, templates, run), the top-level checklists, and settings and help footers. Content
 * loads on a background task that fetches the root task, then rebuilds the headers from task
 * counts and stored preferences before redrawing. Event-bus messages for login, sync and task
 * changes trigger the same reload or a redraw. Row clicks arrive as view ids through
 * switchCommand, which opens another activity or a browser page, starts a full sync, or hands
 * smart lists and new checklists to the host listener. The feedback and invite-contact rows depend
 * on a stored app-open count compared with a cached, stored threshold.
 */
package com.norrilia.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilia.android.activities.BrowseTemplates;
import com.norrilia.android.activities.Feedback;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.LoginStatusChanged;
import com.norrilia.android.bus.SyncServiceResult;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.dialogs.AddChecklistDialog;
import com.norrilia.android.views.dnd.ChecklistItemTouchHelperCallback;
import com.squareup.otto.Subscribe;

public class DashboardFragment extends ChecklistBaseFragment implements AddChecklistDialog.AddChecklistDialogListener {

    /**
     * Request code given to the Settings activity so onActivityResult can tell its result apart
     * from other results.
     */
    public static final int SETTINGS_REQUEST = 1;
    public static final String SETTINGS_REFRESH = "SETTINGS_REFRESH";

    /**
     * Set while the view is created and read by updateSmartListsCounters to decide whether to add
     * the feedback, pending-contacts and invite-hint rows; isHintInviteContact reads the first
     * two, so they must be settled before it runs.
     */
    boolean feedbackShown = false;
    boolean pendingContactShown = false;
    boolean inviteContactsShown = false;

    TextView emptyChecklist;
    /**
     * Both stay null until getFeedbackThreshold first runs, and the comparisons that use them
     * unbox them, so that call must come before any comparison.
     */
    Integer appOpened;
    Integer feedbackThreshold;


    /**
     * Last counts written by updateSmartListsCounters; a smart-list header is added only when its
     * count is above zero.
     */
    int importantTasksCount;
    int todayTasksCount;
    int thisWeekTasksCount;


    /**
     * Writes MAX_LEVELS=1 into the caller's own bundle before attaching it, so args must not be
     * null and the caller's bundle is changed.
     */
    public static DashboardFragment getInstance(Bundle args) {
        DashboardFragment fragment = new DashboardFragment();

        args.putInt("MAX_LEVELS", 1);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        canAddTasks = true;

        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the register call in onCreateView, so the fragment gets no bus events while
        // it has no view and is not registered twice when the view is rebuilt.
        BusProvider.getInstance().unregister(this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Registering with each new view, as onDestroyView unregisters, lets the @Subscribe
        // handlers below receive login, sync and task-change events.
        BusProvider.getInstance().register(this);

        // A new adapter is made with each view, so selection and headers start over after a
        // rebuild; the headers are filled later by LoadChecklists.
        checklistAdapter = new ChecklistBaseAdapter(this, context, listView, true);
        listView.setAdapter(checklistAdapter);

        // Adds drag handling to the list; isDraggable returns true for this fragment.
        ItemTouchHelper.Callback callback = new ChecklistItemTouchHelperCallback(checklistAdapter, false);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(listView);

        // A stored count above zero turns on the pending-contacts row; it is read only when the
        // view is created, so later changes to the count appear after the view is recreated.
        Integer pendingContactsCounter = Globals.getInteger("PENDING_CONTACTS", 0, context);
        if (pendingContactsCounter > 0) {
            pendingContactShown = true;
        }

        emptyChecklist = (TextView) view.findViewById(R.id.empty_checklist);
        emptyChecklist.setVisibility(View.GONE);

        // Order matters: isHintInviteContact returns early when the pending-contacts or feedback
        // row is already on, so both flags must be decided first.
        isCollectFeedbackFromUser();
        isHintInviteContact();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists because the load task and its header rebuild use
        // the host context and resources.
        loadContents();
    }

    @Override
    public void loadContents() {
        new LoadChecklists().startTask();
    }


    /**
     * Finds the row for taskId, marks it selected, and redraws it and the previously selected row
     * so the old highlight clears; a position of -1 means the task is not listed and nothing
     * changes.
     */
    public void setSelectedChecklist(long taskId) {
        if (checklistAdapter != null) {
            int previousPosition = checklistAdapter.getSelectPosition();
            int position = checklistAdapter.getTaskPosition(taskId);
            if (position != -1) {
                checklistAdapter.setSelectPosition(position);
                checklistAdapter.notifyItemChanged(position);
                if (previousPosition != -1)
                    checklistAdapter.notifyItemChanged(previousPosition);
            }
        }
    }


    // region EventBus section

    @Subscribe
    public void loginStatusChanged(LoginStatusChanged le) {
        // A change of login state changes whether the login-expired header is added, so the
        // headers are rebuilt before the full redraw; nothing happens before the adapter exists.
        if (checklistAdapter != null) {
            updateHeadersAndFooters();
            checklistAdapter.notifyDataSetChanged();
        }
    }

    // careful, I need to use checklistAdapter.getSubTasks
    // to determine whether the TaskChanged is related to subTasks.

    @Subscribe
    public void syncServiceResult(SyncServiceResult ssr) {
        // A failed sync leaves the list as it is.
        if (ssr.isSuccess()) {
            loadContents();
        }
    }

    @Subscribe
    public void taskChangeResult(TaskChangedEvent tce) {
        // Id 0 means reload everything, as posted by feedbackClear and onActivityResult; any other
        // id reloads only when it matches a listed checklist, e.g. a change to task 42 reloads
        // only if a sub-task of the root has id 42.
        if (tce.getTaskId() == 0)
            loadContents();
        else if (checklistAdapter != null && checklistAdapter.getSubTasks() != null)
            for (Task task : checklistAdapter.getSubTasks()) {
                if (task.getId() == tce.getTaskId()) {
                    loadContents();
                    break;
                }
            }

    }


    /**
     * Same selection steps as setSelectedChecklist, but the row is looked up among the headers by
     * smart-list type.
     */
    public void setSelectedSmartlist(int smartType) {
        if (checklistAdapter != null) {
            int previousPosition = checklistAdapter.getSelectPosition();
            int position = checklistAdapter.getHeaderPositionByType(smartType);
            if (position != -1) {
                checklistAdapter.setSelectPosition(position);
                checklistAdapter.notifyItemChanged(position);
                if (previousPosition != -1)
                    checklistAdapter.notifyItemChanged(previousPosition);
            }
        }
    }

    public void setSelectedHome() {
        if (checklistAdapter != null) {
            int previousPosition = checklistAdapter.getSelectPosition();
            // Home is the first header, added first by updateSmartListsCounters, so position 0 is
            // used without a lookup.
            int position = 0;
            checklistAdapter.setSelectPosition(position);
            checklistAdapter.notifyItemChanged(position);
            if (previousPosition != -1)
                checklistAdapter.notifyItemChanged(previousPosition);
        }
    }


    // endregion

    private void updateHeadersAndFooters() {
        // Footers are cleared before being added again so repeated calls do not stack duplicate
        // settings and help rows.
        if (checklistAdapter != null) {
            checklistAdapter.resetFooters();
            updateSmartListsCounters();

            checklistAdapter.addFooterSmart(SmartlistItem.TYPE_NAV_MENU_FOOTER, R.id.menu_settings, R.drawable.ic_settings_black_24dp,
                    getResources().getString(R.string.page_settings_title));

            checklistAdapter.addFooterSmart(SmartlistItem.TYPE_NAV_MENU_FOOTER, R.id.faq, R.drawable.ic_help_outline_black_24dp,
                    getResources().getString(R.string.page_settings_help));
        }
    }


    /**
     * Does the same as loadContents; each call starts a new LoadChecklists task.
     */
    public void updateDashboard() {
        LoadChecklists load = new LoadChecklists();
        load.startTask();
    }


    /**
     * Rebuilds the header rows in a fixed order: home, then the counted smart lists, then the rows
     * driven by preferences and flags, then templates and run last. checklistAdapter is used
     * without a null check, so callers must have created it. For rows that show no task count, -1
     * or -2 is passed in the count position.
     */
    public void updateSmartListsCounters() {

        // Clearing first makes each rebuild replace the headers instead of appending to them.
        checklistAdapter.resetHeaders();

        checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_HOME, R.id.menu_home);
        // getTasksCount takes the same smart-list type that switchCommand sends for the same row.
        importantTasksCount = taskController.getTasksCount(Globals.IMPORTANT);
        if (importantTasksCount > 0) {

            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.important, R.drawable.ic_error_outline_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_important),
                    importantTasksCount);
        }
        todayTasksCount = taskController.getTasksCount(Globals.TODAY);
        if (todayTasksCount > 0) {

            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.todayAndOverdue, R.drawable.ic_gps_not_fixed_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_today),
                    todayTasksCount);
        }
        thisWeekTasksCount = taskController.getTasksCount(Globals.THIS_WEEK);
        if (thisWeekTasksCount > 0) {

            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.thisWeek, R.drawable.ic_today_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_week),
                    thisWeekTasksCount);
        }


        // The recent row appears only when the stored recent_tasks string is non-empty; both null
        // and an empty string leave it out.
        String recentTasks = Globals.getString("recent_tasks", null, context);
        if (recentTasks != null && recentTasks.length() > 0) {

            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.recently, R.drawable.ic_restore_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_recently), -1);

        }

        if (feedbackShown) {

            // The extra id passed here is feedbackClear, which switchCommand routes to
            // feedbackClear().
            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.feedback, R.drawable.ic_feedback_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_feedback), -2, R.id.feedbackClear);
        }

        if (pendingContactShown) {
            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.pendingContacts, R.drawable.ic_contacts_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_pendingContacts), -1);

        }

        if (inviteContactsShown) {
            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.hintInviteContact, R.drawable.ic_face_black_24dp,
                    getResources()
                            .getString(R.string.page_dashboard_smartlists_hintInviteContact), -1, R.id.hintInviteContact);
        }


        // The bad-credentials flag, not the logged-in state, decides whether the login-expired row
        // is added.
        boolean loggedOut = API.isBadCredentialsFlag(context);
        if (loggedOut) {
            checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_LOGIN_EXPIRED, R.id.loginExpired, R.drawable.ic_account_box_black_24dp,
                    getResources()
                            .getString(R.string.common_loggedOut_title));
        }

        checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_TEMPLATES, R.id.menu_templates);

        checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_RUN, R.id.menu_run);
    }


    @Override
    public boolean switchCommand(int id) {
        // True for every id handled here; any other id goes to the base class, and its result is
        // returned.
        boolean handled = true;

        if (id == R.id.menu_settings)
            clickedSettings();
        else if (id == R.id.faq)
            clickedFaq();
        else if (id == R.id.menu_add)
            clickedAddChecklist();
        else if (id == R.id.menu_refresh)
            clickedRefresh();
        else if (id == R.id.important)
            clickedSmartList(Globals.IMPORTANT, R.id.important);
        else if (id == R.id.todayAndOverdue)
            clickedSmartList(Globals.TODAY, R.id.todayAndOverdue);
        else if (id == R.id.thisWeek)
            clickedSmartList(Globals.THIS_WEEK, R.id.thisWeek);
        else if (id == R.id.pendingContacts)
            clickedSmartList(Globals.PENDING_CONTACTS, R.id.pendingContacts);
        else if (id == R.id.recently)
            clickedSmartList(Globals.RECENT, R.id.recently);
        else if (id == R.id.feedback)
            gotoFeedback();
        else if (id == R.id.feedbackClear)
            feedbackClear();
        else if (id == R.id.hintInviteContact)
            inviteContactClicked();
        else if (id == R.id.menu_home)
            clickedHome();
        else if (id == R.id.menu_templates)
            onTemplatesClick();
        else if (id == R.id.menu_run)
            onRunClick();
        else
            handled = super.switchCommand(id);

        return handled;
    }


    public void clickedSettings() {
        // The event is logged even when the fragment is detached and no activity starts.
        ChecklistLogger.event(context, "dashboard", "settings", null, null);
        if (isAdded()) {
            Intent i = new Intent(context, Settings.class);
            startActivityForResult(i, SETTINGS_REQUEST);
            context.transitionInto();
        }

    }

    public void clickedFaq() {
        ChecklistLogger.event(context, "dashboard", "faq", null, null);
        AppConfig config = AppConfigManager.getAppConfig(context);
        // Without an app config nothing opens; the FAQ address is read from the config's links map
        // under "faq".
        if (config != null) {

            String faqLink = config.getLinks().get("faq");

            String title = getResources().getString(R.string.page_faq_title);
            if (isAdded()) {
                OpenBrowser.navigateTo(context, faqLink, title);
            }
        }
    }


    // region FEEDBACK REQUEST
    void isCollectFeedbackFromUser() {

        // FEEDBACK_NEVER skips the check. Example: with threshold 7, seven app opens turn the row
        // on and six do not.
        Boolean feedbackNever = Globals.getBoolean("FEEDBACK_NEVER", false, context);
        if (!feedbackNever) {
            getFeedbackThreshold();

            if (feedbackThreshold <= appOpened) {
                feedbackShown = true;
            }
        }
    }

    void isHintInviteContact() {

        // Only one of these prompts shows at a time: the pending-contacts or feedback row
        // suppresses the invite hint.
        if (pendingContactShown || feedbackShown)
            return;

        boolean shareHintNever = Globals.getBoolean("SHARE_HINT_NEVER", false, context);
        if (!shareHintNever) {
            // The hint needs a contacts counter of zero and app opens of at least twice the
            // threshold, e.g. 14 opens for threshold 7, or 42 after feedbackClear has tripled it
            // to 21.
            Integer contactsCounter = Globals.getInteger("CONTACTS_COUNTER", 0, context);
            if (contactsCounter == 0) {
                getFeedbackThreshold();

                if (appOpened >= feedbackThreshold * 2) {
                    inviteContactsShown = true;
                }
            }
        }
    }


    void getFeedbackThreshold() {
        // Reads the stored values only once per fragment instance; later calls reuse the cached
        // threshold and open count even if the stored values change.
        if (feedbackThreshold == null) {
            feedbackThreshold = Globals.getInteger("FEEDBACK_CURRENT_THRESHOLD", -1, context);
            // -1 means no threshold has been stored. The value then comes from the app config's
            // feedback-counter setting, or 7 when that setting is missing or not an integer, since
            // parseInt throws on both. It is then saved so that later instances skip the config.
            if (feedbackThreshold == -1) {
                AppConfig config = AppConfigManager.getAppConfig(context);
                String sCounter = config.getSettings().get("feedback-counter");
                try {
                    feedbackThreshold = Integer.parseInt(sCounter);
                } catch (Exception ex) {
                    feedbackThreshold = 7;
                }

                Globals.saveInteger("FEEDBACK_CURRENT_THRESHOLD", feedbackThreshold, context);
            }

            // Read inside the same null check, so the open count is cached together with the
            // threshold.
            appOpened = Globals.getInteger("APP_OPENED", 0, context);
        }
    }

    public void gotoFeedback() {
        // start the activity.

        getFeedbackThreshold();
        // getFeedbackThreshold runs first so that appOpened is loaded for this event value.
        ChecklistLogger.event(context, "feedback", "feedbackRequest-OK", null, (long) appOpened.intValue());

        if (isAdded()) {
            Intent i = new Intent(context, Feedback.class);
            startActivity(i);
            context.transitionInto();
        }
    }

    public void feedbackClear() {

        getFeedbackThreshold();
        ChecklistLogger.event(context, "feedback", "feedbackRequest-later", null, (long) appOpened.intValue());

        // Hides the row and triples the stored threshold, e.g. 7 becomes 21, so the prompt returns
        // only after that many app opens.
        feedbackShown = false;

        feedbackThreshold = feedbackThreshold * 3;
        Globals.saveInteger("FEEDBACK_CURRENT_THRESHOLD", feedbackThreshold, context);

        // refresh the dashboard...
        BusProvider.getInstance().post(new TaskChangedEvent(0));
    }


    public void inviteContactClicked() {

        // Called only to load the open count that is logged next.
        getFeedbackThreshold();
        ChecklistLogger.event(context, "contact", "hint", null, (long) appOpened.intValue());

        inviteContactsShown = false;

        context.showDialog(R.string.page_inviteContact_title, R.string.page_dashboard_smartlists_hintInviteContact_popup_body, R.string.common_ok);

        // refresh the UI
        checklistAdapter.removeHeader(R.id.hintInviteContact);
        // The header is removed directly instead of rebuilding; saving SHARE_HINT_NEVER stops
        // isHintInviteContact from turning the hint on again.
        checklistAdapter.notifyDataSetChanged();

        Globals.saveBoolean("SHARE_HINT_NEVER", true, context);
    }


    // endregion


    public void clickedRefresh() {
        // When not logged in, shows the logged-out dialog if credentials were rejected and the
        // unsupported-operation dialog otherwise; onTemplatesClick follows the same rule.
        if (loginController.isAlreadyLoggedIn())
            refresh();
        else {
            boolean loggedOut = API.isBadCredentialsFlag(context);
            if (loggedOut) {
                context.showLoggedOutDialog();
            } else {
                context.showUnsupportedOperationDialog();
            }
        }
    }


    private void refresh() {
        ChecklistLogger.event(context, "dashboard", "refresh", null, null);
        if (AppConfig.isDebug())
            Log.d("Dashboard.refresh", "starting sync");

        // The sync runs in RefreshTask off the main thread; progress and result are shown around
        // it.
        RefreshTask task = new RefreshTask();
        task.startTask();
    }


    public void clickedSmartList(int smartListType, int menuId) {
        ChecklistLogger.event(context, "dashboard", "smartlist", Integer.toString(smartListType), null);
        // i pendingContact vanno altrove...
        if (smartListType == Globals.PENDING_CONTACTS && isAdded()) {
            Intent i = new Intent(context, InviteContacts.class);
            startActivity(i);
            context.transitionInto();
        } else
            mListener.loadSmartlist(smartListType, menuId);
    }

    public void clickedHome() {
        mListener.loadBoards();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any Settings result that carries data posts a reload-all event, which taskChangeResult
        // answers with loadContents.
        if (requestCode == SETTINGS_REQUEST && data != null) {
            data.getBooleanExtra(SETTINGS_REFRESH, false);
            BusProvider.getInstance().post(new TaskChangedEvent(0));
        }
    }


    @Override
    public boolean isDraggable() {
        return true;
    }


    /**
     * Loads the root task (id 0) and its checklists off the main thread, then stores it as
     * currentTask and rebuilds headers and footers on the main thread.
     */
    class LoadChecklists extends ChecklistAsyncTask<Void, String, Task> {
        @Override
        protected Task doInBackground(Void... param) {
            return taskController.getTasksList(0);
        }

        @Override
        protected void onPostExecute(Task task) {
            // The fragment may be detached before the load ends; then, or when nothing loaded, the
            // result is dropped.
            if (isAdded() && task != null) {
                currentTask = task;
                updateHeadersAndFooters();

                // Three or fewer checklists show the add-a-checklist prompt, e.g. 2 sub-tasks show
                // it and 4 hide it.
                if (currentTask.getSubTasksSize() <= 3) {
                    emptyChecklist.setText(getResources().getText(R.string.page_dashboard_addChecklist) + ":");
                    emptyChecklist.setVisibility(View.VISIBLE);
                } else
                    emptyChecklist.setVisibility(View.GONE);


                checklistAdapter.notifyDataSetChanged();
            }
        }
    }


    public void clickedAddChecklist() {
        ChecklistLogger.event(context, "dashboard", "add-checklist", null, null);

        ChecklistLogger.screen(context, "AddChecklist");

        // Any existing add dialog is removed in the same transaction, which goes on the back stack
        // before the new dialog is shown with it.
        FragmentManager fm = context.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(AddChecklistDialog.ADD_CHECKLIST_DIALOG);

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        AddChecklistDialog newFragment = new AddChecklistDialog();

        newFragment.setAddChecklist(context);
        // The dialog reports back through onSaveClick or onCancelClick on this fragment.
        newFragment.setListener(this);

        if (!newFragment.isAdded() && !newFragment.isVisible()) {
            newFragment.show(ft, "AddChecklistDialog");
        }
    }


    @Override
    public void onSaveClick(String text) {
        // Empty text does nothing. Otherwise the trimmed name becomes a new top-level task, a
        // change event is posted so lists reload, and the host listener opens the new checklist.
        if (!StringUtils.isEmpty(text)) {

            Task task = new TaskController(context).add(null, text.trim(), 0, true);

            BusProvider.getInstance().post(new TaskChangedEvent());

            mListener.onItemClicked(task, false);
        }
    }

    @Override
    public void onCancelClick() {
    }


    @Override
    public void onTemplatesClick() {
        if (loginController.isAlreadyLoggedIn()) {
            // The template browser opens with position 0 under request code 1024, which
            // onActivityResult here does not act on.
            int templateType = 0;
            if (isAdded()) {
                Intent i = new Intent(context, BrowseTemplates.class);

                i.putExtra("position", templateType);
                startActivityForResult(i, 1024);
                context.transitionInto();
            }
        } else {
            boolean loggedOut = API.isBadCredentialsFlag(context);
            if (loggedOut) {
                context.showLoggedOutDialog();
            } else {
                context.showUnsupportedOperationDialog();
            }
        }
    }


    public void onRunClick() {
        ChecklistLogger.event(context, "dashboard", "run", null, null);

        String title = getResources().getString(R.string.menu_run);


        // A failure to read the token is ignored and the page still opens; the token goes into the
        // address after the '#'.
        API api = new API(context);
        String token = null;
        try {
            token = api.getToken().getAccessToken();
        } catch (Exception ign) {

        }

        // minimal=true&access_token
        String addr = "https://app.example/" +
                "#minimal=true&" +
                "access_token=" + token;


        if (isAdded()) {
            OpenBrowser.navigateTo(context, addr, title);
        }
    }


    /**
     * Runs a full sync behind a progress dialog; an exception thrown by the sync counts as
     * failure.
     */
    private class RefreshTask extends ChecklistAsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // A failure to show the progress dialog is ignored so the sync still starts.
                context.pd = context.showProgressDialog(R.string.ptr_refreshing);
            } catch (Exception ign) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ok;
            try {
                ok = SyncManager.startFullSync(context);
            } catch (Exception ex) {
                ChecklistLogger.exception("Refresh false", ex);
                ok = false;
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Notify attacher we have refreshed our data

            if (context.pd != null && context.pd.isShowing()) {
                context.pd.dismiss();
                // Clearing the field lets the next refresh create a new dialog.
                context.pd = null;
            }

            // Success tells the host to refresh everything and shows a success toast. On failure
            // it shows the logged-out dialog if credentials were rejected and a failure toast
            // otherwise, logging both cases.
            if (ok) {
                if (mListener != null) {
                    mListener.onRefreshAll();
                }
                context.showToast(R.string.common_sync_success);
            } else {
                boolean loggedOut = API.isBadCredentialsFlag(context);
                if (loggedOut) {
                    context.showLoggedOutDialog();
                    //TODO: visualizzare un messaggio differente??

                    ChecklistLogger.log(Log.ERROR, "Dashboard.SyncTask", "could not refresh-logged-out");
                } else {
                    context.showToast(R.string.common_sync_fail);
                    ChecklistLogger.log(Log.ERROR, "Dashboard.SyncTask", "could not refresh-other");
                }
            }
        }


    }

}
