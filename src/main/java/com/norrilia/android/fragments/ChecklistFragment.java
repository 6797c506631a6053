/*
 * Shows one checklist task as a list of its subtasks, with headers and a multi-select action mode
 * for bulk actions. loadContents starts LoadTreeChecklist in the background; when it succeeds it
 * stores currentTask, clears the drag cache, rebuilds the headers, starts LoadAttachmentsAync to
 * append attachment headers, and rebuilds the options menu. Commands from both the options menu
 * and the action mode go through switchCommand. The bulk actions read the selected positions from
 * mMultiSelector and mostly end in switchFromMulti, which closes the action mode and restores the
 * add button and the empty text. A task that loads as runnable opens PlayActivity instead of being
 * shown here.
 */
package com.norrilia.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.activities.Copy;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Move;
import com.norrilia.android.activities.RunsActivity;
import com.norrilia.android.activities.ShareChecklist;
import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.OnBoarding.OnBoarding;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.dialogs.FilterDialog;
import com.norrilia.android.views.dnd.ChecklistItemTouchHelperCallback;
import com.norrilia.android.views.multi.ModalMultiSelectorCallback;

import java.util.ArrayList;
import java.util.List;

public class ChecklistFragment extends ChecklistBaseFragment {

    /**
     * menuMulti is set each time the action mode creates its menu, and menuChecklist each time the
     * options menu is built outside a board.
     */
    Menu menuMulti, menuChecklist;
    /**
     * Non-null only while this fragment owns a running action mode; switchFromMulti clears it
     * before finishing the mode, and the destroy callback uses that to tell the two ways the mode
     * can end apart.
     */
    ActionMode mActionMode;

    TextView emptyChecklist;

    View checklistFragmentView;

    /**
     * Cache for isDraggable(): null until a task is loaded (again on each load), then holds the
     * computed answer.
     */
    Boolean isDraggable = null;

    public static ChecklistFragment getInstance(Bundle args) {

        ChecklistFragment fragment = new ChecklistFragment();

        // Overwrites any MAX_LEVELS the caller passed, in the caller's own Bundle; a null Bundle
        // throws here. The value reaches getTreeChecklist as maxLevels.
        args.putInt("MAX_LEVELS", -1);

        fragment.setArguments(args);

        return(fragment);
    }

    /* FRAGMENT LIFE CYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        canAddTasks = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* root layout */

        checklistFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        emptyChecklist = (TextView) checklistFragmentView.findViewById(R.id.empty_checklist);

        // Built after the base view is created because it uses listView; the last argument is
        // passed as true.
        checklistAdapter = new ChecklistAdapter(this, context, listView, true);

        listView.setAdapter(checklistAdapter);

        // The swipe_delete preference defaults to true when unset and is handed to the drag and
        // swipe callback.
        boolean swipe_delete = Globals.getBoolean("swipe_delete", true, context);

        ItemTouchHelper.Callback callback = new ChecklistItemTouchHelperCallback(checklistAdapter, swipe_delete);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(listView);

        // Inside a board the fragment adds no options menu; onCreateOptionsMenu checks isInBoard
        // again as well.
        if(!isInBoard)
            setHasOptionsMenu(true);

        return checklistFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A taskId of -1 means there is no task to load, so the list stays empty until
        // loadContents is called.
        if (taskId != -1)
            loadContents();
    }

    /* MENUS */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if(!isInBoard) {

            // Advanced mode picks a different menu resource; the items looked up below may be
            // absent from either, hence the null checks.
            int menuId = isAdvancedMode()? R.menu.checklist_advanced_menu : R.menu.checklist_menu;

            inflater.inflate(menuId , menu);

            context.tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);

            // The wizard item is dropped only for a loaded task that is not synced; with no task
            // loaded yet it stays.
            if (currentTask != null && !currentTask.isSync())
                menu.removeItem(R.id.menu_wizard);

            // Reminder, important and assign share one rule: when the task has that property the
            // item moves to the action bar and gets the primary text tint; otherwise it goes to
            // overflow with the icon tint.
            MenuItem item = menu.findItem(R.id.menu_reminder);

            if (null != item) {
                if (null == currentTask || !currentTask.hasReminder()) {

                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

                    setTint(item, false);

                } else {
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    setTint(item, true);
                }
            }

            item = menu.findItem(R.id.menu_important);

            if (null != item) {
                if (null == currentTask || !currentTask.isImportant()) {

                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

                    setTint(item, false);

                } else {
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    setTint(item, true);
                }
            }

            item = menu.findItem(R.id.menu_assign);

            if (null != item) {
                if (null == currentTask || !currentTask.isShared()) {

                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

                    setTint(item, false);

                } else {
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    setTint(item, true);
                }
            }

            item = menu.findItem(R.id.menu_run);

            // Run is shown only for a loaded checklist that has children; any other case,
            // including a null task, hides it.
            if (null != item)
                item.setVisible(!(currentTask == null || !currentTask.isChecklist() || !currentTask.hasChildren()));

            // The runs of the checklist, offered under the same condition as run.
            if (currentTask != null && currentTask.isChecklist() && currentTask.hasChildren())
                menu.add(Menu.NONE, R.id.menu_runs, Menu.NONE, R.string.page_runs_title);

            // Kept so other code can reach the checklist menu after the framework has built it.
            menuChecklist = menu;

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * mutate() gives this icon its own drawable state, so the colour filter does not spread to
     * other views that share the same drawable resource.
     */
    private void setTint(MenuItem item, boolean active) {

        Drawable drawable = item.getIcon();

        if (drawable != null) {

            drawable.mutate();

            int color = getColorFilter(active? android.R.attr.textColorPrimary : R.attr.colorIcons);

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // cursor is reset to -1 before any menu command runs.
        cursor = -1;

        // Commands this class does not handle, and multi assign, whose handler returns false, fall
        // through to the base fragment.
        return switchCommand(item.getItemId()) ? true : super.onOptionsItemSelected(item);
    }

    /* ABSTRACTS */

    @Override
    public void loadContents() {

        new LoadTreeChecklist(taskId, maxLevels).startTask();
    }

    @Override
    public boolean switchCommand(int menu) {

        if (menu == R.id.menu_multi) {

            switchToMulti();

        } else if (menu == R.id.menu_multi_select_all) {

            multiSelectAll();

        } else if (menu == R.id.menu_multi_important){

            multiImportant();

        } else if (menu == R.id.menu_multi_delete) {

            multiDelete();

        } else if (menu == R.id.menu_multi_assign) {

            return multiAssign();

        } else if (menu == R.id.menu_multi_move_to) {

            multiMoveTo();

        } else if (menu == R.id.menu_multi_copy_to) {

            multiCopyTo();

        } else if (menu == R.id.menu_runs) {

            Intent intent = new Intent(context, RunsActivity.class);
            intent.putExtra("checklist", currentTask);
            startActivity(intent);
            context.transitionInto();

        } else {

            if (menu == R.id.menu_multi_help) {

                multiHelp();
            }

            return super.switchCommand(menu);
        }

        return true;
    }

    /* MULTI-SELECT */

    void switchToMulti() {

        // With no items there is nothing to select, so no action mode is started.
        if (checklistAdapter.getItemCount() == 0) {
            return;
        }

        ChecklistLogger.event(context, "task", "multi", null, null);

        mMultiMode.setClearOnPrepare(false);
        // Starting the mode calls onCreateActionMode right away, which sets menuMulti, so the tint
        // and lookup below act on the new menu.
        mActionMode = context.startSupportActionMode(mMultiMode);

        /* Redraw the list */

        checklistAdapter.notifyDataSetChanged();

        /* Redraw the menu */

        context.tintMenu(menuMulti, R.attr.colorIcons, R.attr.colorAccent);

        if (menuMulti != null) {

            MenuItem item = menuMulti.findItem(R.id.menu_multi_assign);

            if (item != null) {
                // Assigning is offered only when the current task has contacts to assign to.
                item.setVisible(currentTask.hasContacts());
            }
        }

        addButton.setVisibility(View.GONE);
        emptyChecklist.setVisibility(View.GONE);

        // After a one-second delay the three hints are shown as a chain, each only if the one
        // before returned true; the chain is skipped once HINT_MULTI_ALL has been recorded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if ((!OnBoarding.didWeShow(context, "HINT_MULTI_ALL")) && OnBoarding.displayMultiTaskHint(context))
                    if (OnBoarding.displayMultiIconsHint(context))
                        OnBoarding.displayMultiSelectHint(context);
            }
        }, 1000);
    }


    /**
     * can_log controls only the "cancel" event. The bulk actions pass false, and the action mode's
     * destroy callback passes true only when the mode was not already being finished here.
     */
    void switchFromMulti(boolean can_log) {

        // Clears the selection first, so the redraw below shows no items selected.
        mMultiMode.getMultiSelector().clearSelections();

        if (mActionMode != null) {

            ActionMode actionMode = mActionMode;

            // Nulled before finish(), which invokes onDestroyActionMode; that nested call then
            // sees null, so it neither finishes the mode again nor logs a cancel.
            mActionMode = null;

            actionMode.finish();
        }

        if (can_log)
            ChecklistLogger.event(context, "task", "multi", "cancel", null);

        /* Restore the list */

        checklistAdapter.notifyDataSetChanged();

        /* Restore the add button */

        if (isInBoard)
            addButton.setVisibility(View.GONE);

        else
            addButton.setVisibility(View.VISIBLE);

        // The empty text was hidden when multi mode began, so it is evaluated again now that the
        // list is back to normal.
        emptyChecklist();
    }

    /* MULTI TOOLBAR ACTIONS (STARTS) */

    void multiSelectAll() {

        ChecklistLogger.event(context, "task", "multi", "select-all", null);

        checklistAdapter.toggleSelectAll();
    }

    /* MULTI TOOLBAR ACTIONS (ENDS) */

    /* MULTI-SIMPLE ACTIONS (STARTS) */

    private void multiImportant() {

        // i follows each subtask's position in adapter order, so isSelected is tested against the
        // same index the list displays.
        int i = 0;
        long count = 0;

        for(Task subTask : checklistAdapter.getSubTasks()) {

            if (mMultiSelector.isSelected(i, -1)) {

                // Every selected subtask gets importance 10; count feeds the log event below.
                taskController.updateImportance(subTask, 10);

                count++;
            }

            i++;
        }

        // One change event covers the whole batch rather than one per task.
        BusProvider.getInstance().post(new TaskChangedEvent(0));

        ChecklistLogger.event(context, "task", "multi", "important", count);

        switchFromMulti(false);
    }


    private void multiDelete() {

        /* Bulk delete the selected tasks */

        List<Integer> positions = mMultiSelector.getSelectedPositions();

        int count = 0;

        for (Integer cur : positions) {

            // Each removal shifts later rows up by one, so count is subtracted from the original
            // position. With positions 2 and 5 selected, index 2 is removed, then 5 - 1 = 4
            // removes the row that was at 5. This relies on positions being in ascending order.
            Task subTask = checklistAdapter.getTask(cur - count);

            if(subTask != null) {

                taskController.updateStatus(subTask.getId(), -1);

                checklistAdapter.removeTask(cur - count);

                count++;
            }
        }

        checklistAdapter.notifyDataSetChanged();

        BusProvider.getInstance().post(new TaskChangedEvent(0));

        // The event logs how many positions were selected, not how many tasks were actually
        // removed.
        ChecklistLogger.event(context, "task", "multi", "delete", new Long(positions.size()));

        switchFromMulti(false);
    }


    private boolean multiAssign() {

        // The log value 0, -1 or -2 records which of the three branches ran: logged in, bad
        // credentials, or neither.
        if(loginController.isAlreadyLoggedIn()) {

            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(0));

            /* List of users to assign to */

            final ArrayList<Contact> contacts = getTaskContacts(currentTask);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

            builderSingle.setTitle(context.getResources().getString(R.string.page_assign_title));

            // Uses Android's single-choice row layout and the contacts of the current task.
            final ArrayAdapter<Contact> arrayAdapter = new ArrayAdapter<Contact>(context, android.R.layout.select_dialog_singlechoice, contacts);

            builderSingle.setPositiveButton(context.getResources().getString(R.string.page_assign_manage), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    ChecklistLogger.event(context, "task", "multi", "assign-manage", null);

                    if (isAdded()) {
                        Intent intent = new Intent(context, ShareChecklist.class);

                        intent.putExtra("EXTRA_DESTINATION", currentTask.getId());

                        // Started for a result with request code 1025, the same code multiMoveTo
                        // uses.
                        startActivityForResult(intent, 1025);

                        context.transitionInto();
                    }
                }
            });

            builderSingle.setNegativeButton(context.getResources().getString(R.string.page_assign_invite), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    ChecklistLogger.event(context, "task", "multi", "assign-invite", null);

                    if (isAdded()) {

                        Intent intent = new Intent(context, InviteContacts.class);

                        Bundle b = new Bundle();

                        b.putBoolean("fromAssign", true);

                        b.putSerializable("task", currentTask);

                        intent.putExtras(b);

                        startActivity(intent);

                        context.transitionInto();
                    }
                }
            });

            // Preselects the first contact; a tap on any row dismisses the dialog and assigns the
            // selected tasks to that contact. Multi mode stays open until a contact is picked.
            builderSingle.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    Contact contact = arrayAdapter.getItem(which);

                    updateAssignedToMulti(contact);
                }
            });

            builderSingle.show();

        } else if (API.isBadCredentialsFlag(context)) {

            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(-1));

            context.showLoggedOutDialog();
        } else {

            ChecklistLogger.event(context, "task", "multi", "assign-click", new Long(-2));

            context.showUnsupportedOperationDialog();
        }

        // Always false, whichever branch ran, so switchCommand also reports the command as not
        // handled.
        return false;
    }

    private void updateAssignedToMulti(Contact contact) {

        /* Bulk assign the selected tasks */

        List<Integer> positions = mMultiSelector.getSelectedPositions();

        List<Task> selected = new ArrayList<>();

        for (Integer cur : positions) {

            // Selected tasks are collected first so that one assignTaskMulti call covers the whole
            // batch.
            selected.add(checklistAdapter.getTask(cur));
        }

        // A null or blank avatar is replaced on the contact object itself with getSmartAvatar
        // before the assignment is made.
        if (contact.getAvatar() == null || contact.getAvatar().trim().length() == 0)
            contact.setAvatar(contact.getSmartAvatar());

        if (selected.size() > 0)
            taskController.assignTaskMulti(selected, contact);

        ChecklistLogger.event(context, "task", "multi", "assign", new Long(selected.size()));

        switchFromMulti(false);
    }

    /* MULTI-SIMPLE ACTIONS (ENDS) */

    /* MULTI COMPLEX ACTIONS (STARTS) */

    private void multiMoveTo() {

        /* Bulk move the selected tasks */

        List<Integer> positions = mMultiSelector.getSelectedPositions();

        ArrayList<Task> selected = new ArrayList<>();

        for (Integer cur : positions) {

            selected.add(checklistAdapter.getTask(cur));
        }

        ChecklistLogger.event(context, "task", "multi", "move", new Long(selected.size()));

        // Multi mode stays open while Move runs; it is closed here only when nothing was selected.
        if (selected.size() > 0) {

            if (isAdded()) {

                Intent intent = new Intent(context, Move.class);

                intent.putExtra("tasks", selected);

                intent.putExtra("origin", currentTask);

                // Move's result (1024 after a move) makes Main reload this list.
                startActivityForResult(intent, 1025);

                context.transitionInto();
            }

        } else
            switchFromMulti(false);
    }


    private void multiCopyTo() {

        /* Bulk Copy the selected tasks */

        List<Integer> positions = mMultiSelector.getSelectedPositions();

        ArrayList<Task> selected = new ArrayList<>();

        for (Integer cur : positions) {
            selected.add(checklistAdapter.getTask(cur));
        }

        ChecklistLogger.event(context, "task", "multi", "copy", new Long(selected.size()));

        // Unlike move, copy leaves multi mode before Copy starts, and no result is awaited.
        switchFromMulti(false);

        if (selected.size() > 0 && isAdded()) {

            Intent intent = new Intent(context, Copy.class);

            intent.putExtra("tasks", selected);

            intent.putExtra("origin", currentTask);

            startActivity(intent);

            context.transitionInto();
        }
    }

    private void multiHelp() {

        ChecklistLogger.event(context, "help", "multi", null, null);

        String url = "https://support.example/knowledgebase/articles/1185115";

        String title = getResources().getString(R.string.page_faq_title);

        // Opens the FAQ page through OpenBrowser, with the FAQ page title.
        OpenBrowser.navigateTo(context, url, title);
    }

    /* MULTI COMPLEX ACTIONS (ENDS) */

    /* HELPERS */

    @Override
    void emptyChecklist() {

        // The empty text appears only outside a board, once the adapter has no tasks, a task is
        // loaded and that task has no notes; any other case hides it.
        if ((!isInBoard) && checklistAdapter != null && (checklistAdapter.getTasksCount() == 0)
                && currentTask != null && !currentTask.hasNotes()) {

            /* A task without a parent gets the empty checklist text */

            if (currentTask != null && currentTask.getParentId() == 0)
                emptyChecklist.setText(R.string.page_checklist_empty_checklist);
            else
                emptyChecklist.setText(R.string.page_checklist_empty_task);
            emptyChecklist.setVisibility(View.VISIBLE);
        }
        else
            emptyChecklist.setVisibility(View.GONE);
    }

    /**
     * Reads the field through this.isDraggable because the local of the same name shadows it.
     */
    @Override
    public boolean isDraggable() {

        boolean isDraggable = false;

        /* Dragging only with the default sort and a single-level list; the result is cached */

        if(sortSelection == FilterDialog.SORT_MANUALLY) {

            if(this.isDraggable!= null)
                isDraggable = this.isDraggable;

            else {
                // With no task loaded, false is returned without caching, so the check runs again
                // after the load. Example: subtask levels 1, 1, 2 make the list multi-level, so
                // false is cached until the next load.
                if (currentTask != null) {
                    isDraggable = !isMultiLevel();
                    this.isDraggable = isDraggable;
                }
            }
        }

        return isDraggable;
    }

    /**
     * Compares each subtask's level with the one before it and stops at the first change; an empty
     * or one-item list counts as single-level. Levels 0, 0, 1 return true at the third item.
     */
    private boolean isMultiLevel() {

        boolean isMultiLevel = false;

        int level = -1;

        for (Task task : checklistAdapter.getSubTasks()) {

            if (level != -1) {

                if (task.getLevel() != level) {

                    isMultiLevel = true;

                    break;
                }
            }

            level = task.getLevel();
        }

        return isMultiLevel;
    }

    /* ASYNC TASK */

    class LoadTreeChecklist extends ChecklistAsyncTask<Void, String, Task> {

        /**
         * Copied at construction and shadowing the fragment's fields, so this load keeps the ids
         * it was started with.
         */
        long taskId;
        int maxLevels;

        public LoadTreeChecklist(long taskId, int maxLevels) {

            this.taskId = taskId;
            this.maxLevels = maxLevels;
        }

        @Override
        protected Task doInBackground(Void... voids) {

            // sortSelection is read when the background work runs, not when the task was created.
            return taskController.getTreeChecklist(taskId, maxLevels, sortSelection);
        }

        @Override
        protected void onPostExecute(Task task) {

            // Skipped once the fragment is detached, since the views and the activity may be gone.
            if (isAdded()) {

                // A null result hides the whole root and leaves currentTask unchanged.
                if (task == null)
                    root.setVisibility(View.GONE);

                else if (task.isRunnable()) {

                    // A runnable task is not shown here; the player is opened with the task's top
                    // id and its own id.
                    if(getActivity() != null) {

                        Intent intent = new Intent(getActivity(), PlayActivity.class);

                        intent.putExtra("EXTRA_DESTINATION", new Long(task.getTopId()));

                        intent.putExtra("EXTRA_TASK", new Long(task.getId()));

                        startActivity(intent);

                        ((BaseActivity) getActivity()).transitionInto();
                    }
                }

                else {

                    root.setVisibility(View.VISIBLE);

                    currentTask = task;
                    // A new task may have different levels, so the cached drag answer is cleared
                    // for isDraggable to work out again.
                    isDraggable = null;

                    // Headers are cleared and rebuilt in order: the checklist header first, then
                    // notes, and later any attachment headers the attachment task appends.
                    checklistAdapter.resetFooters();

                    checklistAdapter.resetHeaders();

                    checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_CHECKLIST, currentTask.getName(), currentTask.getId());

                    checklistAdapter.updateNotes();

                    emptyChecklist();

                    if (openEdit)
                        clickedNotes();

                    if(!isInBoard)
                        taskController.addToRecentTasks(currentTask.getId());

                    if (!isInBoard)
                        mListener.onChecklistFragmentLoaded(task.getId(), task.getParentId());

                    // Started after currentTask is set, because its background work reads
                    // currentTask.getMediaIds().
                    new LoadAttachmentsAync().startTask();

                    checklistAdapter.notifyDataSetChanged();

                    // Makes the framework call onCreateOptionsMenu again, so the menu items
                    // reflect the newly loaded task.
                    getActivity().invalidateOptionsMenu();

                    // The checklist hints make sense only when there are subtasks to point at;
                    // they are chained like the multi-select hints.
                    if(currentTask!= null && currentTask.getSubTasksSize() > 0) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!OnBoarding.didWeShow(context, "HINT_CHECKLIST_ALL"))
                                    if (OnBoarding.displayChecklistMenuHint(context, checklistFragmentView))
                                        if (OnBoarding.displayTaskMenuHint(context, checklistFragmentView))
                                            OnBoarding.displayChecklistWizard(context);
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    class LoadAttachmentsAync extends ChecklistAsyncTask<Void, String, List<Media>> {

        @Override
        protected List<Media> doInBackground(Void... voids) {

            List<Media> medias = new ArrayList<>();

            // Each media id is looked up locally first, then fetched and stored from the server;
            // ids found in neither place are skipped.
            for (String mediaId : currentTask.getMediaIds()) {

                Media media = mediaController.getByExtId(mediaId);

                /* Fetch attachments missing locally from the server */

                if (media == null)
                    media = mediaController.getRemotelyAndStoreLocally(mediaId);

                if (media != null)
                    medias.add(media);
            }

            return medias;
        }

        @Override
        protected void onPostExecute(List<Media> medias) {

            // An empty result adds nothing and skips the redraw.
            if (isAdded() && medias != null && medias.size() > 0) {

                /* Quickly draw attachments */

                for (Media media : medias)
                    checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_ATTACHMENT, media.getFilename(), media.getId());

                checklistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Connects the action mode to mMultiSelector, so selection state and the mode's menu share one
     * lifecycle.
     */
    ModalMultiSelectorCallback mMultiMode = new ModalMultiSelectorCallback(mMultiSelector) {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            super.onCreateActionMode(actionMode, menu);

            actionMode.getMenuInflater().inflate(R.menu.multi_menu, menu);

            context.tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);

            menuMulti = menu;

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            // Action items go through the same dispatcher as the options menu.
            return switchCommand(item.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            // mActionMode is still set only when the mode was closed from outside, for example by
            // the close button, so just that case logs a cancel.
            switchFromMulti(mActionMode != null);

            super.onDestroyActionMode(actionMode);
        }
    };
}
