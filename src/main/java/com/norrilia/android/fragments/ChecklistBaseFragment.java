/*
 * Base for the screens that list a task's subtasks: it builds the RecyclerView, loads the list
 * settings and turns row taps, popup-menu items, action-bar items and the add button into
 * TaskController calls. Those calls are followed by an adapter refresh and, for most commands, a
 * TaskChangedEvent on the bus. Every command first resolves its target through getWorkingTask:
 * cursor -1 means currentTask (the list's own task shown in the action bar), any other value is a
 * row index into checklistAdapter. Subclasses supply currentTask, checklistAdapter and
 * loadContents. Dialogs (reminder, date and time pickers, notes, filter, run) report back through
 * the listener methods implemented here. Attachments pass their path and task id through Globals
 * so that onActivityResult can pick them up and hand them to UploadAttachmentAsync.
 */
package com.norrilia.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Move;
import com.norrilia.android.activities.SearchableActivity;
import com.norrilia.android.activities.ShareChecklist;
import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.DefaultNameHelper;
import com.norrilia.android.utils.GetFilePathFromDevice;
import com.norrilia.android.utils.OpenAttachmentAync;
import com.norrilia.android.utils.RunChecklistASync;
import com.norrilia.android.utils.SendToTaskAsync;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.utils.UploadAttachmentAsync;
import com.norrilia.android.views.DividerItemDecoration;
import com.norrilia.android.views.DuplicateTaskAsync;
import com.norrilia.android.views.StatusUpdateResult;
import com.norrilia.android.views.TimePickerFragment;
import com.norrilia.android.views.VerticalSpaceItemDecoration;
import com.norrilia.android.views.dialogs.DatePickerFragment;
import com.norrilia.android.views.dialogs.FilterDialog;
import com.norrilia.android.views.dialogs.NotesDialog;
import com.norrilia.android.views.dialogs.ReminderDialog;
import com.norrilia.android.views.dialogs.RunChecklistDialog;
import com.norrilia.android.views.multi.MultiSelector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Host activities must be BaseActivity instances that implement ChecklistFragmentInterface:
 * onCreate casts getActivity() to BaseActivity and onAttach throws otherwise. Concrete subclasses
 * must override loadContents, because the version here throws, and several commands call it to
 * reload the list.
 */
public abstract class ChecklistBaseFragment extends BaseFragment implements ReminderDialog.ReminderDialogListener,  NotesDialog.NotesDialogListener, FilterDialog.FilterDialogListener, View.OnClickListener, RunChecklistDialog.RunChecklistDialogListener {

    // camera support
    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 23;
    /**
     * Request codes for the camera and the gallery chooser. Both intents are started from the
     * activity rather than the fragment, so the codes come back unchanged and onActivityResult
     * compares them directly.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_LIBRARY = 2;

    public static final String BACK_TO_PARENT = "BACK_TO_PARENT";
    public static final String IS_IN_BOARD = "IS_IN_BOARD";
    /**
     * TASK_ID, MAX_LEVELS and IS_IN_BOARD are read from the arguments on first creation, then
     * written to and read back from the saved state. OPEN_EDIT is read only from the arguments.
     */
    public static final String TASK_ID = "TASK_ID";
    public static final String MAX_LEVELS = "MAX_LEVELS";
    public static final String OPEN_EDIT = "OPEN_EDIT";

    /**
     * Host activity, cast once in onCreate. Dialogs, controllers, toasts and menu tinting all go
     * through it, so it must be set before any command runs.
     */
    public BaseActivity context;

    public TaskController taskController;
    UserController userController;
    MediaController mediaController;
    LoginController loginController;

    View root;
    RecyclerView listView;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Task whose subtasks are listed. Commands with cursor -1 act on it, and note and attachment
     * edits always use it. It is not assigned in this class.
     */
    public Task currentTask;

    /**
     * Row adapter that owns the flattened task tree. Commands address rows by cursor through it
     * and then call its notify methods. It is not created in this class.
     */
    public ChecklistBaseAdapter checklistAdapter;

    /**
     * Handles to the running duplicate and upload tasks.
     */
    AsyncTask<?, ?, ?> duplicateAsync;
    AsyncTask<?, ?, ?> uploadAsync;

    FloatingActionButton addButton;

    Menu menuChecklist;

    /**
     * Set in onAttach and cleared in onDetach, so every use checks for null before navigating,
     * refreshing or clearing the main view.
     */
    public ChecklistFragmentInterface mListener;

    TimePickerFragment timePicker;
    DatePickerFragment datePicker;

    public MultiSelector mMultiSelector = new MultiSelector();

    private static final int DEFAULT_MAX_LEVELS = 1;

    /**
     * Created on the first reminder click and then reused, so the date and time pickers can reopen
     * the same instance and read its selectedDate and selectedTime.
     */
    ReminderDialog reminderDialog;

    /**
     * Row index of the task the current command targets, or -1 for currentTask. getWorkingTask,
     * the refresh choice (options menu or single row) and the "actionBar"/"task" log label all
     * branch on it.
     */
    public int cursor = -1;
    public long taskId = -1;
    /**
     * Number of tree levels the list shows. It is forced back to DEFAULT_MAX_LEVELS (1) in
     * onCreate whenever the show_subtasks preference is off, even when the arguments asked for
     * more.
     */
    public int maxLevels = DEFAULT_MAX_LEVELS;
    boolean openEdit = false;

    /**
     * Static, so it is shared by every instance in the process. It is filled from the
     * android-advanced preference on the first isAdvancedMode call and read from memory after
     * that.
     */
    public static Boolean advancedMode = null; // global cache

    boolean isInBoard = false;
    /**
     * Read when the view is built to show or hide the add button. A subclass has to set it before
     * onCreateView runs for it to take effect.
     */
    boolean canAddTasks = false;
    /**
     * Absolute path of the photo file. It is set by createImageFile and reread from the UPLOAD_URI
     * preference in onActivityResult, because the camera may return to a recreated fragment.
     */
    String mCurrentPhotoPath;
    private Long mCurrentPhotoTask;
    ItemTouchHelper mItemTouchHelper;

    /**
     * List settings loaded in onCreate and changed through the filter dialog. sortSelection also
     * decides whether rows can be dragged and whether an importance toggle reloads the whole list.
     */
    boolean moveEnd = false;
    boolean hideCompletedTasks = false;
    int sortSelection = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cast before the controllers are built, because they all take it as their
        // context.
        context = (BaseActivity) getActivity();
        taskController = new TaskController(context);
        mediaController = new MediaController(context);

        loginController = new LoginController(context, null);

        // A recreated fragment takes its ids from the saved bundle instead of the arguments.
        // openEdit is not saved, so it stays false after recreation.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong(TASK_ID);
            maxLevels = savedInstanceState.getInt(MAX_LEVELS);
            isInBoard = savedInstanceState.getBoolean(IS_IN_BOARD);
            // A run dialog that Android recreated with the screen hands its Run to this list again.
            Fragment runDialog = context.getSupportFragmentManager().findFragmentByTag(RunChecklistDialog.RUN_CHECKLIST_DIALOG);
            if (runDialog instanceof RunChecklistDialog) {
                ((RunChecklistDialog) runDialog).setListener(this);
            }
        } else {
            // Without arguments onCreate stops here, which also skips the preference reads below.
            // Sort, move-completed and hide-completed then keep their field defaults: 0, false and
            // false.
            if (getArguments() == null) {
                return;
            }

            taskId = getArguments().getLong(TASK_ID);
            maxLevels = getArguments().getInt(MAX_LEVELS);

            openEdit = getArguments().getBoolean(OPEN_EDIT);
            isInBoard = getArguments().getBoolean(IS_IN_BOARD);
        }

        // without subtasks only a single level is shown
        boolean showSubtasks = Globals.getBoolean("show_subtasks", false, context);
        if (!showSubtasks) {
            maxLevels = DEFAULT_MAX_LEVELS;
        }

        // Filter settings come from the same preferences that onFilterDialogSaveClick updates
        // through UserController. Their defaults are manual sort (0), move completed to the end
        // (true) and show completed (false).
        sortSelection = Globals.getInteger("sort_selection", 0, context);
        moveEnd = Globals.getBoolean("move_completed", true, context);
        hideCompletedTasks = Globals.getBoolean("hide_completed", false, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent and with attachToRoot false, so the returned root is not added
        // to the container; the fragment manager attaches it.
        root = inflater.inflate(R.layout.fragment_checklist_tree, null, false);

        listView = (RecyclerView) root.findViewById(R.id.listView);

        mLayoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(mLayoutManager);
        // Two decorations are stacked: a vertical gap of 1 between rows plus a drawable divider.
        listView.addItemDecoration(new VerticalSpaceItemDecoration(1));

        listView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));
        addButton = (FloatingActionButton) root.findViewById(R.id.menu_add);
        addButton.setOnClickListener(this);
        addButton.setVisibility(canAddTasks ? View.VISIBLE : View.GONE);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here means a host that lacks the callback interface is caught at attach
        // time instead of at the first navigation.
        if (context instanceof ChecklistFragmentInterface) {
            mListener = (ChecklistFragmentInterface) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implemenet ChecklistFragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the three values needed to rebuild the list are saved; sort and filter settings are
        // reread from preferences in onCreate.
        outState.putBoolean(IS_IN_BOARD, isInBoard);
        outState.putInt(MAX_LEVELS, maxLevels);
        outState.putLong(TASK_ID, taskId);
    }

    /**
     * Reads the theme's colorDivider as the highlight colour for a row whose popup menu is open.
     * It falls back to 0 when the attribute cannot be resolved, and recycles the TypedArray as the
     * API requires.
     */
    private int getInverseBackground() {
        TypedValue typedValue = new TypedValue();
        // resolve the attribute
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorDivider});
        // extract the color and set it
        int color = a.getColor(0, 0);
        // a was created by context.obtainStyledAttributes
        // it needs to be recycled.
        a.recycle();

        return color;
    }

    /**
     * Same lookup for the theme's background attribute. It is used to restore the row colour when
     * the popup is dismissed.
     */
    private int getBackground() {
        TypedValue typedValue = new TypedValue();
        // resolve the attribute
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.background});
        // extract the color and set it
        int color = a.getColor(0, 0);
        // a was created by context.obtainStyledAttributes
        // it needs to be recycled.
        a.recycle();

        return color;
    }

    @Override
    // FAB onClick
    public void onClick(View view) {
        switchCommand(view.getId());
    }

    @Override
    public void loadContents() {
        // Concrete lists must override this. The base version throws, so undo, filter changes,
        // importance toggles under importance sort and RESULT_RELOAD_ADAPTER would otherwise
        // crash.
        throw new RuntimeException("Do not call ChecklistBaseFragment.loadContents");
    }

    private boolean isDashboard() {
        return (this instanceof DashboardFragment);
    }

    public Task getWorkingTask() {
        // With cursor -1 the target is currentTask. Otherwise it is the adapter row at cursor, but
        // only while currentTask is set; with currentTask null the result is null. Example: cursor
        // 3 with a loaded list returns checklistAdapter.getTask(3). Every command returns early on
        // null.
        return cursor == -1 ? currentTask : currentTask == null ? null : checklistAdapter.getTask(cursor);
    }

    /**
     * Single dispatch point for view ids (row icons, add button, action-bar title) and menu item
     * ids (popup and options menu). It returns false for an unknown id so a caller such as
     * onOptionsItemSelected can pass it on.
     */
    public boolean switchCommand(int viewId) {
        boolean handled = true;

        if (viewId == R.id.check) {
            clickedStatus();
        } else if (viewId == R.id.important || viewId == R.id.menu_important) {
            clickedImportance();
        } else if (viewId == R.id.avatarIcon || viewId == R.id.avatarText) {
            clickedAssign();
        } else if (viewId == R.id.reminderIcon) {
            clickedReminder();
        } else if (viewId == R.id.menu_add) {
            clickedAddTask();
        } else if (viewId == R.id.menu_wizard) {
            clickedWizard();
        } else if (viewId == R.id.menu_search) {
            clickedSearch();
        } else if (viewId == R.id.menu_edit) {
            clickedEdit();
        } else if (viewId == R.layout.actionbar_title) {
            if (isInBoard) {
                if (mListener != null) {
                    mListener.onItemClicked(currentTask, false);
                }
            } else {
                clickedEdit();
            }
        } else if (viewId == R.id.menu_delete) {
            clickedRemoveTask();
        } else if (viewId == R.id.menu_notes) {
            clickedNotes();
        } else if (viewId == R.id.menu_reminder || viewId == R.id.menu_reminder_now) {
            clickedReminder();
        } else if (viewId == R.id.menu_reminder_hour) {
            clickedReminderQuick("hour");
        } else if (viewId == R.id.menu_reminder_tomorrow) {
            clickedReminderQuick("tomorrow");
        } else if (viewId == R.id.menu_reminder_week) {
            clickedReminderQuick("week");
        } else if (viewId == R.id.menu_reminder_clear) {
            clickedReminderQuick("clear");
        } else if (viewId == R.id.menu_assign) {
            clickedAssign();
        } else if (viewId == R.id.menu_duplicate) {
            clickedDuplicate();
        } else if (viewId == R.id.menu_send_to) {
            clickedSendTo();
        } else if (viewId == R.id.menu_attach) {
            clickedAttach();
        } else if (viewId == R.id.menu_remove_completed) {
            clickedRemoveCompleted();
        } else if (viewId == R.id.menu_advanced) {
            clickedAdvancedMode();
        } else if (viewId == R.id.menu_run) {
            clickedRun();
        } else if (viewId == R.id.menu_filter) {
            clickedFilter();
        } else if (viewId == R.id.menu_move_to) {
            clickedMove();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Builds the per-row popup for the task at cursor, runs its choice through switchCommand and
     * tints the anchor row while the popup is open.
     */
    public void showPopupMenu(final View view) {

        ActionBar actionBar = context.getSupportActionBar();
        PopupMenu popup = new PopupMenu(actionBar.getThemedContext(), view);

        try {
            // force the popup to show icons
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    // The helper's class is looked up by name and setForceShowIcon(true) is
                    // invoked on it by reflection. The loop stops at the first field named mPopup.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // If reflection fails the exception is only logged, and the popup still shows, just
            // without forced icons.
            ChecklistLogger.exception("ChecklistAdapter.showPopupMenu", e);
        }

        Integer menuId = null;

        // Dashboard and smart-list rows use the playable menu when the task is runnable. There,
        // and only there, a missing working task aborts the popup. Every other case falls through
        // to the advanced or plain menu chosen below.
        if (this instanceof DashboardFragment || this instanceof SmartlistFragment) {
            Task task = getWorkingTask();
            if (task == null) {
                return;
            }
            
            if (task.isRunnable()) {
                menuId = R.menu.checklist_dashboard_playable;
            }
        }

        if (menuId == null) {
            menuId = isAdvancedMode() ? R.menu.checklist_advanced_menu : R.menu.checklist_menu;
        }

        popup.getMenuInflater().inflate(menuId, popup.getMenu());

        // These items can exist in the inflated menus but are hidden for a single row. Each lookup
        // is null-checked because not every menu defines every id.
        MenuItem item = popup.getMenu().findItem(R.id.menu_remove_completed);
        if (item != null)
            item.setVisible(false);

        item = popup.getMenu().findItem(R.id.menu_multi);
        if (item != null)
            item.setVisible(false);

        item = popup.getMenu().findItem(R.id.menu_run);
        if (item != null)
            item.setVisible(false);

        item = popup.getMenu().findItem(R.id.menu_filter);
        if (item != null)
            item.setVisible(false);


        // Tinting happens after the menu is inflated and trimmed, so the hidden items are tinted
        // too but never seen.
        context.tintMenu(popup.getMenu(), R.attr.colorIcons, R.attr.colorAccent);

        ChecklistLogger.event(context, "action-menu", "action-menu", "task", null);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int viewId = menuItem.getItemId();
                return switchCommand(viewId);
            }
        });

        // The row keeps the highlight until the popup closes. The dismiss listener then paints it
        // with the theme background, not with the colour it had before.
        view.setBackgroundColor(getInverseBackground());
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                view.setBackgroundColor(getBackground());
            }
        });
        popup.show();
    }

    /**
     * Opens AddEditTask for the working task. The name, ids and cursor are passed as extras so the
     * editor can report back through onActivityResult.
     */
    public void clickedEdit() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-edit", cursor == -1 ? "actionBar" : "task", null);

        Intent i = new Intent(context, AddEditTask.class);
        i.putExtra("name", task.getName());
        i.putExtra("taskId", task.getId());
        i.putExtra("parentId", task.getParentId());
        i.putExtra("cursor", cursor);
        // startActivityForResult on a fragment that is not added throws, so the editor is opened
        // only while the fragment is attached.
        if (isAdded()) {
            startActivityForResult(i, 1026);
            context.transitionInto();
        }
    }

    public void clickedAddTask() {
        ChecklistLogger.event(context, "task", "menu-add", "fab", null);

        // New tasks are always requested at position 0 under currentTask. With no currentTask only
        // the log event happens.
        int position = 0;
        if (currentTask != null) {
            Intent i = new Intent(context, AddEditTask.class);

            i.putExtra("parentId", currentTask.getId());
            i.putExtra("position", position);
            i.putExtra("add", true);

            startActivityForResult(i, 1025);
            context.transitionInto();
        }
    }

    /**
     * Toggles the done state of the working task and keeps the adapter, the task object and other
     * screens in step.
     */
    public void clickedStatus() {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "checklist", "task-completed", task.isCompleted() ? "complete" : "open", task.getParentId() == 0 ? 0l : 1l);

        // Runnable tasks cannot be ticked from the list. The user gets an explanation instead, and
        // the list is redrawn.
        if (task.isRunnable()) {
            context.showDialog(R.string.page_play_task_check_title, R.string.page_play_task_check, R.string.common_ok);
            checklistAdapter.notifyDataSetChanged();
        } else {
            // Completed goes to 0 and anything else goes to 1. For example, an open task (not
            // completed) becomes status 1.
            int toStatus = (task.isCompleted() ? 0 : 1);

            StatusUpdateResult result = taskController.updateStatus(task.getId(), toStatus);
            if (result.success) {
                checklistAdapter.updateStatus(cursor, toStatus);
                // When the controller reports that the task moved (the move-completed setting),
                // the adapter row is moved to the end of its sibling group. Otherwise only the
                // in-memory task status is updated. Either way the whole list is redrawn.
                if (result.moved) {
                    checklistAdapter.moveTaskToEndOfSub(cursor);
                } else {
                    task.setStatus(toStatus);
                }
                checklistAdapter.notifyDataSetChanged();
                // The bus event lets other views showing this task refresh.
                BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
            }

        }
    }

    public void clickedWizard() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-wizard", cursor == -1 ? "actionBar" : "task", null);

        Intent i = new Intent(context, WizardCards.class);
        i.putExtra("PARAMETER_TASK", task);
        // The wizard is launched only from a live activity; a finishing activity would drop the
        // result.
        if (getActivity() != null && !getActivity().isFinishing()) {
            startActivityForResult(i, 1025);
            context.transitionInto();
        }
    }

    public void clickedSearch() {
        ChecklistLogger.event(context, "dashboard", "menu-search", null, null);

        Intent i = new Intent(context, SearchableActivity.class);
        if (getActivity() != null && !getActivity().isFinishing()) {
            startActivityForResult(i, 1027);
            context.transitionInto();
        }
    }

    /**
     * Removes the working task, asking for confirmation only when it has subtasks, since those go
     * with it.
     */
    public void clickedRemoveTask() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-delete", null, null);

        if (task.hasSubtasks()) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.popup_confirm))
                    .setMessage(context.getResources().getString(R.string.popup_deleteTask))
                    .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        // Cancel redraws the list before closing, so the row is painted again in
                        // its current state.
                        public void onClick(DialogInterface dialog, int arg1) {
                            checklistAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            removeTaskAt();
                        }
                    }).create().show();
        } else {
            removeTaskAt();
        }
    }

    /**
     * Rereads the working task, because this also runs from the confirm dialog, and deletes it
     * from the database first. The adapter and navigation are updated only if the controller
     * returns a timestamp other than -1.
     */
    private void removeTaskAt() {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        // The returned timestamp is stored on the in-memory task; the undo snackbar passes that
        // same object to undoRemoveTask.
        Long timestamp = taskController.removeTask(task); // remove task in DB right now
        if (timestamp != -1L) {
            task.setTimestamp(timestamp);

            if (cursor != -1) {
                // remove the task in the adapter:
                List<Integer> itemsRemoved = checklistAdapter.removeTask(cursor);

                // The adapter returns the row positions it removed. One position gets an animated
                // removal; several, such as a task with visible subtasks, trigger a full redraw.
                if (itemsRemoved != null && itemsRemoved.size() > 0) {
                    if (itemsRemoved.size() == 1) {
                        checklistAdapter.notifyItemRemoved(itemsRemoved.get(0));
                    } else {
                        checklistAdapter.notifyDataSetChanged();
                    }
                }

                // On the dashboard the deletion is final here: other views are told through the
                // bus and the main pane is cleared. No undo is offered there.
                if (mListener != null && (this instanceof DashboardFragment)) {
                    BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
                    mListener.clearMain();
                } else {
                    // Everywhere else an undo snackbar stays for 8000 ms. Its action restores the
                    // task through clickedUndo.
                    Snackbar snackbar = Snackbar
                            .make(listView, context.getResources().getString(R.string.checklist_task_deleted), Snackbar.LENGTH_LONG)
                            .setAction(context.getResources().getString(R.string.checklist_task_deleted_undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    clickedUndo(task);
                                }
                            });

                    snackbar.setDuration(8000); // 8 seconds
                    View snackBarView = snackbar.getView();

                    // Both the snackbar view and its text view get colorPrimaryDark, so the text
                    // background matches the bar.
                    int background = getColorFilter(R.attr.colorPrimaryDark);
                    snackBarView.setBackgroundColor(background);

                    snackbar.setActionTextColor(getColorFilter(R.attr.colorAccent));

                    TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    textView.setBackgroundColor(background);

                    snackbar.show();
                    // Called after showing the snackbar. It is an empty hook in this class that
                    // subclasses can override to react when a row is deleted.
                    emptyChecklist();
                }
            } else // cursor = -1
            {
                // With cursor -1 the list's own task was deleted. For a root task (parent id 0)
                // the main pane is cleared and the drawer opened, since no parent list exists to
                // return to.
                if (currentTask.getParentId() == 0) { // deleting root from checklist
                    if (mListener != null) {
                        BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
                        mListener.clearMain();
                        mListener.onOpenDrawer();
                    }
                } else { // deleting task from main
                    // A task carrying only the parent id is enough for the listener to open the
                    // parent list.
                    Task parent = new Task();
                    parent.setId(currentTask.getParentId());

                    if(mListener!=null) {
                        mListener.onItemClicked(parent, false);
                    }
                }
            }
        }
    }

    void emptyChecklist() {
    }

    /**
     * Restores a deleted task. Only when the controller succeeds does it reload the list through
     * the subclass's loadContents and notify other views.
     */
    private void clickedUndo(Task task) {
        if (taskController.undoRemoveTask(task)) {
            loadContents();
            BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
        }
    }

    /**
     * For a row, or while the activity is finishing, the task is opened through the listener with
     * its notes shown. For currentTask a NotesDialog edits the notes in place.
     */
    public void clickedNotes() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-notes", cursor == -1 ? "actionBar" : "task", null);

        if (cursor != -1 || getActivity().isFinishing()) {
            if (mListener != null) {
                mListener.onItemClicked(task, true);
            }
        } else { // this is when we are the root, edit the notes without switching task
            FragmentManager fm = context.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any previous notes dialog is removed in the same transaction, so only one is shown.
            // addToBackStack lets Back close the dialog by popping the transaction.
            Fragment prev = fm.findFragmentByTag("NotesDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            ChecklistLogger.screen(context, "Notes");

            NotesDialog newFragment = new NotesDialog();
            newFragment.setNotes(context, currentTask.getNotes());
            newFragment.setListener(this);
            if (!newFragment.isAdded() && !newFragment.isVisible()) {
                newFragment.show(ft, "NotesDialog");
            }
        }
    }

    /**
     * Saves notes only when the text differs from currentTask's notes. The task is reread from the
     * database by id; if it is gone, nothing is saved and memory is left alone. An empty text is
     * stored in memory as null.
     */
    @Override
    public void onNotesDialogSaveClick(String newText) {
        String currentNotes = currentTask.getNotes();
        if (!StringUtils.equals(newText, currentNotes)) {
            TaskController taskController = new TaskController(context);
            Task task = taskController.getTask(currentTask.getId());
            if (task != null) {
                taskController.updateNotes(task, newText);

                ChecklistLogger.event(context, "task", "notes", "updated", null);
            } else {
                return;
            }

            if (StringUtils.isEmpty(newText)) {
                currentTask.setNotes(null);
            } else {
                currentTask.setNotes(newText);
            }

            checklistAdapter.updateNotes();
            checklistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotesDialogCancelClick() {
        ChecklistLogger.event(context, "notes", "cancel", null, null);
    }

    /**
     * Opens the shared reminder dialog preloaded with the working task's due date, time and repeat
     * type.
     */
    public void clickedReminder() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.screen(context, "Reminder");
        ChecklistLogger.event(context, "task", "menu-reminder", cursor == -1 ? "actionBar" : "task", null);

        if (reminderDialog == null) {
            reminderDialog = new ReminderDialog(); // only create on button press
        }

        reminderDialog.setListener(this);

        reminderDialog.setSelected(context, task.getDueDate(), task.getDueDateTime(), task.getReminderType());
        // isCreated mirrors whether the task already has a reminder when the dialog opens.
        reminderDialog.isCreated = task.hasReminder();
        if (!reminderDialog.isAdded() && !reminderDialog.isVisible()) {
            reminderDialog.show(context.getSupportFragmentManager(), "REMINDER_DIALOG");
        }
    }

    @Override
    // reminder dialog callback
    public void onDialogSaveClick(String selectedDate, String selectedTime, String selectedRepeat) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "reminder", "set", selectedRepeat, null);
        // The controller stores the picked date, time and repeat. After that, the action-bar menu
        // is rebuilt for currentTask, or only the affected row is redrawn.
        taskController.setReminder(task, selectedDate, selectedTime, selectedRepeat);

        // refresh both for single list and run in a list
        if (cursor == -1) {
            getActivity().invalidateOptionsMenu();
        } else {
            checklistAdapter.notifyItemChanged(cursor);
        }

        BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
    }

    @Override
    public void onDialogCancelClick() {
        ChecklistLogger.event(context, "reminder", "cancel", null, null);
    }

    /**
     * Deletes the working task's reminder, then refreshes the menu or the row the same way as
     * saving does.
     */
    @Override
    public void onDialogDeleteClick() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "reminder", "delete", null, null);

        taskController.deleteReminder(task);

        if (cursor == -1) {
            getActivity().invalidateOptionsMenu();
        } else {
            checklistAdapter.notifyItemChanged(cursor);
        }

        BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
    }

    /**
     * Swaps the reminder dialog for the date picker. parent is set to this so the picker's choice
     * comes back through onDialogDateSet.
     */
    @Override
    public void onDialogDateClick(Date date) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        String sDate = RemindersController.taskDateFormatter.format(date);
        ChecklistLogger.event(context, "reminder", "date-click", sDate, null);

        // The picker is created once and reused. It is shown only if not already added, because
        // showing an added fragment again throws.
        if (datePicker == null) {
            datePicker = new DatePickerFragment(); // only create when needed
        }
        datePicker.parent = this;
        datePicker.date = date;

        if (!datePicker.isAdded())
        {
            datePicker.show(context.getSupportFragmentManager(), "datePicker");
        }

        // The reminder dialog is dismissed while the picker is up; onDialogDateSet shows it again
        // with the new date.
        reminderDialog.dismiss();
    }

    /**
     * Reopens the reminder dialog with the picked date while keeping the time it already held in
     * selectedTime.
     */
    @Override
    public void onDialogDateSet(String date) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "reminder", "date-set", date, null);

        if (reminderDialog == null) {
            reminderDialog = new ReminderDialog(); // only create on button press
        }
        reminderDialog.setListener(this);
        reminderDialog.setSelected(context, date, reminderDialog.selectedTime, task.getReminderType());
        reminderDialog.isCreated = task.hasReminder();
        // getFragmentManager returns null once the fragment is no longer attached. In that case
        // the dialog is not reshown, although its selection has already been updated.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (!reminderDialog.isAdded() && !reminderDialog.isVisible()) {
                reminderDialog.show(fragmentManager, "REMINDER_DIALOG");
            }
        }
    }

    /**
     * Same hand-off as onDialogDateClick, using the time picker; its result comes back through
     * onDialogTimeSet.
     */
    @Override
    public void onDialogTimeClick(Date date) {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        String sTime = RemindersController.taskTimeFormatter.format(date);
        ChecklistLogger.event(context, "reminder", "time-click", sTime, null);

        if (timePicker == null) {
            timePicker = new TimePickerFragment();
        }

        timePicker.parent = this;
        timePicker.time = date;
        if (!timePicker.isAdded())
        {
            timePicker.show(context.getSupportFragmentManager(), "timePicker");
        }

        reminderDialog.dismiss();
    }

    /**
     * Mirror of onDialogDateSet: the date already held in selectedDate is kept and only the time
     * changes.
     */
    @Override
    public void onDialogTimeSet(String time) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "reminder", "date-time-set", time, null);

        if (reminderDialog == null) {
            reminderDialog = new ReminderDialog(); // only create on button press
        }

        reminderDialog.setListener(this);

        reminderDialog.setSelected(context, reminderDialog.selectedDate, time, task.getReminderType());
        reminderDialog.isCreated = task.hasReminder();

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (!reminderDialog.isAdded() && !reminderDialog.isVisible()) {
                reminderDialog.show(fragmentManager, "REMINDER_DIALOG");
            }
        }
    }

    /**
     * Sets or clears a reminder in one tap. The type is "hour", "tomorrow", "week" or "clear", as
     * passed by switchCommand.
     */
    public void clickedReminderQuick(String type) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-reminder-" + type, cursor == -1 ? "actionBar" : "task", null);

        String msg = getResources().getString(R.string.page_reminder_set_confirmation);
        // Starts at the current moment. Any other type leaves it unchanged, so the due date is set
        // to now with only the base confirmation message.
        Calendar dueDateCalendar = Calendar.getInstance();
        if ("hour".equals(type)) {
            // Example: at 14:20 "hour" gives 15:20 the same day, while "tomorrow" and "week" move
            // 1 or 7 days ahead and then pass through updateWithDefaultNotificationTime.
            dueDateCalendar.add(Calendar.HOUR_OF_DAY, 1);
            msg = msg + " " + getResources().getString(R.string.menu_reminders_hour);
        } else if ("tomorrow".equals(type)) {
            dueDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
            // The UserController is created lazily and kept, since only the day-based options and
            // the filter dialog need it.
            if (userController == null) {
                userController = new UserController(context);
            }
            
            dueDateCalendar = userController.updateWithDefaultNotificationTime(dueDateCalendar);
            msg = msg + " " + getResources().getString(R.string.menu_reminders_tomorrow);
        } else if ("week".equals(type)) {
            dueDateCalendar.add(Calendar.DAY_OF_YEAR, 7);
            if (userController == null) {
                userController = new UserController(context);
            }

            dueDateCalendar = userController.updateWithDefaultNotificationTime(dueDateCalendar);
            msg = msg + " " + getResources().getString(R.string.menu_reminders_week);
        } else if ("clear".equals(type)) {
            // Clearing empties all four reminder fields in memory, persists due date and repeat,
            // and cancels the alarms.
            task.setDueDate(null);
            task.setDueDateTime(null);
            task.setReminderType(null);
            task.setReminderWhen(null);

            taskController.updateDueDate(task, task.getDueDate(), task.getDueDateTime());
            taskController.updateReminderRepeat(task, task.getReminderType(), task.getReminderWhen());
            // Two alarm ids are cancelled: the task id and Integer.MAX_VALUE minus the task id.
            // Example: task 42 cancels ids 42 and 2147483605.
            RemindersController.cancelAlarm(context, (int) task.getId());
            RemindersController.cancelAlarm(context, Integer.MAX_VALUE - (int) task.getId());

            msg = msg + " " + getResources().getString(R.string.menu_reminders_clear);

            // refresh both for single list and run in a list
            if (cursor == -1) {
                getActivity().invalidateOptionsMenu();
            } else {
                checklistAdapter.notifyItemChanged(cursor);
                BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
            }

            context.showToast(msg);

            return; // cancel is immediate (no refresh for values)
        }

        // The computed time is formatted with the same date and time formatters as the reminder
        // dialog, saved as the due date, and scheduled with createDueDateAlarm.
        Date dueDate = dueDateCalendar.getTime();
        String dateText = RemindersController.taskDateFormatter.format(dueDate);
        String timeText = RemindersController.taskTimeFormatter.format(dueDate);

        task.setDueDate(dateText);
        task.setDueDateTime(timeText);

        taskController.updateDueDate(task, task.getDueDate(), task.getDueDateTime());
        RemindersController.createDueDateAlarm(context, task);

        // refresh both for single list and run in a list
        if (cursor == -1) {
            getActivity().invalidateOptionsMenu();
        } else {
            checklistAdapter.notifyItemChanged(cursor);
            BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
        }


        context.showToast(msg);
    }

    /**
     * Assignment needs a logged-in user. A bad-credentials flag shows the logged-out dialog; any
     * other state is treated as a server problem.
     */
    public void clickedAssign() {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-assign", cursor == -1 ? "actionBar" : "task", null);

        if (loginController.isAlreadyLoggedIn()) {
            assign();
        } else if (API.isBadCredentialsFlag(context)) {
            context.showLoggedOutDialog();
        } else {
            // server exception
            context.showUnsupportedOperationDialog();
        }
    }

    /**
     * Shows a single-choice list of people who can take the task, with the current assignee
     * pre-selected, plus invite and, for shared tasks, manage-sharing buttons.
     */
    private void assign() {

        final Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        final ArrayList<Contact> contacts = getTaskContacts(task);

        // A position of -1 means nobody in the list is checked.
        int currentAssigneePosition = getAssigneePosition(contacts, task.getAssignedTo());

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(context.getResources().getString(R.string.page_assign_title));
        final ArrayAdapter<Contact> arrayAdapter = new ArrayAdapter<Contact>(context,
                android.R.layout.select_dialog_singlechoice, contacts);
        
        boolean isShared = task.isShared();
        
        // Only shared tasks get the manage button, which opens ShareChecklist for this task.
        if (isShared) {
            builderSingle.setPositiveButton(context.getResources().getString(R.string.page_assign_manage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ChecklistLogger.event(context, "task", "assign", "manage", null);

                    Intent i = new Intent(context, ShareChecklist.class);
                    i.putExtra("EXTRA_DESTINATION", task.getId());
                    startActivityForResult(i, 1025);
                    context.transitionInto();
                }
            });
        }
        // The invite button is always offered. It passes the task so InviteContacts can return to
        // assignment.
        builderSingle.setNegativeButton(context.getResources().getString(R.string.page_assign_invite), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ChecklistLogger.event(context, "task", "assign", "invite", null);

                Intent i = new Intent(context, InviteContacts.class);

                Bundle b = new Bundle();
                b.putBoolean("fromAssign", true);
                b.putSerializable("task", task);
                i.putExtras(b);

                startActivityForResult(i, 1025);
                context.transitionInto();
            }
        });

        // Picking a name assigns the task and redraws the row at cursor.
        builderSingle.setSingleChoiceItems(arrayAdapter, currentAssigneePosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Contact contact = arrayAdapter.getItem(which);

                updateAssignedTo(contact, task);
                checklistAdapter.notifyItemChanged(cursor);
            }
        });

        builderSingle.create().show();
    }

    /**
     * Linear search for the contact whose id equals assignedTo. Example: ids [a, 7, 9] with
     * assignedTo 9 gives 2. A null list or no match gives -1.
     */
    protected int getAssigneePosition(ArrayList<Contact> contacts, long assignedTo) {
        // see if a user is already assigned
        if (contacts != null) {
            int count = 0;
            for (Contact contact : contacts) {
                if (contact.getId() == assignedTo) {
                    return count;
                } else {
                    count++;
                }
            }
        }

        // else
        return -1;
    }

    /**
     * Returns the contacts of the root task's share list with the current user put first, or null
     * when no root task is found. An empty id string skips the lookup, leaving only the user's own
     * entry.
     */
    protected ArrayList<Contact> getTaskContacts(Task task) {
        ContactController contactController = new ContactController(context);

        Task root = taskController.getRootTask(task);
        ArrayList<Contact> contacts = null;

        if (root == null) {
            return null;
        } else {
            String sharedContactIds = root.getCommaSeparatedShareAccountContactIds();

            contacts = new ArrayList<Contact>();

            if (sharedContactIds.trim().length() > 0) {
                contacts = (ArrayList<Contact>) contactController.getContactsFromContactIds(sharedContactIds, true);
            }

            // The user's own entry is built from the saved username, and its name falls back to
            // the "me" string. Only name, email and status are set on it.
            Contact contact = new Contact();
            contact.setName(Globals.getString("username", getResources().getString(R.string.page_assign_me), context));
            contact.setEmail(Globals.getString("username", "", context));
            contact.setStatus(0);
            contacts.add(0, contact);
        }

        return contacts;
    }

    /**
     * Assigns the task to the contact unless it is already assigned to that id.
     */
    public void updateAssignedTo(Contact contact, Task task) {
        ChecklistLogger.event(context, "task", "assign", "selected", null);

        if (task.getAssignedTo() != contact.getId()) {
            // A missing or blank avatar is replaced by the contact's smart avatar before saving,
            // so the row always has something to draw.
            if (contact.getAvatar() == null || contact.getAvatar().trim().length() == 0) {
                contact.setAvatar(contact.getSmartAvatar());
            }

            // The in-memory task changes only after the controller accepts the assignment, so a
            // failure leaves the row as it was.
            if (taskController.assignTask(task, contact.getId(), contact.getAvatar())) {
                task.setAssignedTo(contact.getId());
                task.setAssignedToAvatar(contact.getAvatar());
            }
        }
    }

    /**
     * Opens Move with a one-element task list; currentTask is passed as the origin list.
     */
    public void clickedMove() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-move", cursor == -1 ? "actionBar" : "task", null);

        ArrayList<Task> tasks = new ArrayList<>();
        tasks.add(task);

        Intent i = new Intent(context, Move.class);
        i.putExtra("tasks", tasks);
        i.putExtra("origin", currentTask);

        if (getActivity() != null && !getActivity().isFinishing()) {
            startActivityForResult(i, 1025);
            context.transitionInto();
        }
    }

    /**
     * Opens the filter dialog preset with the current sort, move-completed and hide-completed
     * values; its choice returns through onFilterDialogSaveClick.
     */
    public void clickedFilter() {
        ChecklistLogger.event(context, "task", "menu-filter", "actionBar", null);

        FilterDialog dialog = new FilterDialog();
        dialog.init(this, context);
        dialog.setSort(sortSelection);
        dialog.setMoveEnd(moveEnd);
        dialog.setHide(hideCompletedTasks);
        
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show(getActivity().getSupportFragmentManager(), "FilterDialog");
        }
    }

    /**
     * Compares each value with the current field, persists only the ones that differ, and reloads
     * the list once if any of them changed. The moveEnd parameter shadows the field, hence
     * this.moveEnd.
     */
    @Override
    public void onFilterDialogSaveClick(int sort, boolean moveEnd, boolean hide) {

        if (userController == null) {
            userController = new UserController(context);
        }

        boolean changed = false;
        if (sortSelection != sort) {
            ChecklistLogger.event(context, "task", "filter", "set-sort", new Long(sort));

            // Each field takes the value the controller returns, not the requested one.
            sortSelection = userController.updateSortSelection(sort);
            changed = true;
        }

        if (moveEnd != this.moveEnd) {
            ChecklistLogger.event(context, "task", "filter", "set-moveEnd", new Long(moveEnd ? 1 : 0));

            this.moveEnd = userController.updateMoveCompleted(moveEnd);
            changed = true;
        }

        if (hide != this.hideCompletedTasks) {
            this.hideCompletedTasks = userController.updateHideCompleted(hide);

            ChecklistLogger.event(context, "task", "filter", "set-hide", new Long(hide ? 1 : 0));
            changed = true;
        }

        // refresh only when changed
        if (changed) {
            loadContents();
        }
    }

    public boolean shouldHideCompleted() {
        return hideCompletedTasks;
    }

    /**
     * Asks before deleting an attachment. The delete itself always applies to currentTask, even
     * though the working task is only checked for null.
     */
    public void clickedRemoveAttachment(final long attachmentId) {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "attachment-delete", "clicked", null);

        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.page_attachment_delete_title))
                .setMessage(context.getResources().getString(R.string.page_attachment_delete_body))
                .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();

                        // cancel
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();

                        // delete
                        MediaController mediaController = new MediaController(context);
                        Media media = mediaController.getById(attachmentId);
                        // The media row must exist and the controller delete must succeed before
                        // currentTask's media list (by external id) and the inline thumbnail (by
                        // media id) are updated.
                        if (media != null && mediaController.remove(currentTask, attachmentId)) {
                            currentTask.removeMedia(media.getExtId());

                            // remove inline thumbnail
                            int position = checklistAdapter.removeHeaderByItemId(media.getId());
                            // A negative position means no thumbnail row was shown, so no removal
                            // is animated.
                            if (position >= 0) {
                                checklistAdapter.notifyItemRemoved(position);
                            }
                        }
                    }
                }).create().show();
    }

    public void clickedSendTo() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-sendTo", cursor == -1 ? "actionBar" : "task", null);

        // Sending runs in the background through SendToTaskAsync, which gets the activity and the
        // task.
        new SendToTaskAsync(context).execute(task);
    }

    public void clickedRemoveCompleted() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-removeCompleted", cursor == -1 ? "actionBar" : "task", null);

        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.popup_confirmGeneric))
                .setMessage(context.getResources().getString(R.string.popup_confirmRemoveCompleted))
                .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        // After confirmation the adapter removes the completed rows itself;
                        // nothing else is refreshed here.
                        checklistAdapter.removeCompleted();
                    }
                }).create().show();
    }

    /**
     * Toggles advanced mode in the user settings, explains it only when it is switched on, and
     * rebuilds the options menu.
     */
    public void clickedAdvancedMode() {
        ChecklistLogger.event(context, "action-menu", "menu-advanced", cursor == -1 ? "actionBar" : "task", null);

        UserController userController = new UserController(context);
        boolean status = userController.toggleAdvanced();
        if (status) {
            context.showDialog(R.string.menu_advanced_on_title, R.string.menu_advanced_on_body, R.string.common_ok);
        }

        context.invalidateOptionsMenu();
    }

    public void clickedImportance() {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-importance", cursor == -1 ? "actionBar" : "task", null);

        // Runnable tasks ignore the importance toggle entirely: no save, no refresh and no event.
        if (task.isRunnable()) {
            // importance is not changed on a runnable task
        } else {
            taskController.updateImportance(task, task.isImportant() ? 0 : 10);
            // Sorted by importance the whole list is reloaded, because a changed importance can
            // reorder rows. With other sorts only the row is redrawn. Importance toggles between 0
            // and 10.
            if (sortSelection == FilterDialog.SORT_IMPORTANCE) {
                loadContents();
            } else {
                checklistAdapter.notifyItemChanged(cursor);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }

            BusProvider.getInstance().post(new TaskChangedEvent(task.getId()));
        }
    }

    /**
     * Copying runs in DuplicateTaskAsync, which gets this fragment, the controller, the adapter
     * and the task so it can update the list when done.
     */
    @SuppressWarnings("unchecked")
    public void clickedDuplicate() {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "action-menu", "menu-duplicate", cursor == -1 ? "actionBar" : "task", null);

        // The handle is kept in duplicateAsync while duplication runs in the background.
        duplicateAsync = new DuplicateTaskAsync(this, taskController, checklistAdapter, task).startTask();
    }

    /**
     * Attaching needs read access to storage. Without it, permission is requested and the attach
     * flow is retried from onRequestPermissionsResult once it is granted.
     */
    public void clickedAttach() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The request goes through the activity with
            // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE (23) as its code.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        } else {
            Task task = getWorkingTask();
            if (task == null) {
                return;
            }

            ChecklistLogger.event(context, "action-menu", "menu-attach", cursor == -1 ? "actionBar" : "task", null);

            if (loginController.isAlreadyLoggedIn()) {
                attach(task);
            } else if (API.isBadCredentialsFlag(context)) {
                context.showLoggedOutDialog();
            } else {
                // server exception
                context.showUnsupportedOperationDialog();
            }
        }
    }

    /**
     * Only code 23 is handled. A denial or an empty result array does nothing, so the user must
     * tap attach again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, retry the attachment
                    clickedAttach();

                }
                return;
            }
        }
    }

    // camera support
    private void attach(final Task task) {
        // Devices without a camera go straight to the gallery. Otherwise a dialog offers photo
        // (negative button) or library (positive button).
        boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (!hasCamera) {
            clickedAttachLibrary(task);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.page_attach_popup_title))
                    .setNegativeButton(context.getResources().getString(R.string.page_attach_popup_photo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            clickedAttachPhoto(task);
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.page_attach_popup_library), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            clickedAttachLibrary(task);
                        }
                    }).create().show();
        }
    }

    /**
     * Opens a chooser for any image type; the chosen item returns to onActivityResult as
     * REQUEST_LIBRARY.
     */
    private void clickedAttachLibrary(Task task) {

        ChecklistLogger.event(context, "task", "attach", "library", null);

        // The target task id is kept in preferences, not in a field, so it survives if the
        // fragment is rebuilt while the chooser is open.
        Globals.saveLong("UPLOAD_TASK", task.getId(), context);

        // Go to the Gallery
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // The activity, not the fragment, starts the chooser, so the request code is not altered
        // by the fragment layer.
        if (!getActivity().isFinishing()) {
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_LIBRARY);
        }
    }

    /**
     * Starts the camera with a FileProvider URI to a new file. It does nothing if no camera app
     * can handle the intent or the file cannot be created.
     */
    private void clickedAttachPhoto(Task task) {

        ChecklistLogger.event(context, "task", "attach", "photo", null);
        // Take a picture and pass results along to onActivityResult
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // An IOException is swallowed and leaves photoFile null, so the camera is simply not
            // opened.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".fileprovider", which must match the
                // provider declared for this app.
                Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
                // The path and task id are saved before launching, because onActivityResult reads
                // them back from preferences rather than from fields.
                Globals.saveString("UPLOAD_URI", mCurrentPhotoPath, context);
                Globals.saveLong("UPLOAD_TASK", task.getId(), context);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                if (!getActivity().isFinishing()) {
                    getActivity().startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Handles the camera and gallery results by starting an upload, then handles the editor result
     * codes. One call can do both, because the two checks are independent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == context.RESULT_OK) {

            ChecklistLogger.event(context, "task", "attach", "photo-received", null);

            // attach image to the saved task
            mCurrentPhotoPath = Globals.getString("UPLOAD_URI", null, context);
            // The task id falls back to 0 if it was never saved.
            mCurrentPhotoTask = Globals.getLong("UPLOAD_TASK", 0L, context);

            // Oversized files are rejected with a dialog before any upload starts.
            if (!isFileSizeValid(context, mCurrentPhotoPath)) {
                context.showDialog(R.string.page_attachment_too_long_title, R.string.page_attachment_too_long_body, R.string.common_ok);
                return;
            }

            if (mCurrentPhotoPath != null && mCurrentPhotoTask != null) {
                uploadAsync = new UploadAttachmentAsync(this, mCurrentPhotoPath, mCurrentPhotoTask).startTask();
            }
        }

        if (requestCode == REQUEST_LIBRARY && resultCode == context.RESULT_OK) {

            ChecklistLogger.event(context, "task", "attach", "library-received", null);

            // A gallery result is turned into a file path. When no path can be resolved, the URI
            // is logged and the user is told the file cannot be accessed.
            Uri selectedImage = data.getData();
            mCurrentPhotoTask = Globals.getLong("UPLOAD_TASK", 0L, context);
            mCurrentPhotoPath = GetFilePathFromDevice.getPath(context, data.getData());

            if (mCurrentPhotoPath == null) {
                ChecklistLogger.exception("TasksList.onActivityResult:mCurrentPhotoPath null:" + data.getData());
                context.showDialog(R.string.page_attachment_cannot_access_title, R.string.page_attachment_cannot_access_body, R.string.common_ok);

                return;
            }

            if (!isFileSizeValid(context, mCurrentPhotoPath)) {
                context.showDialog(R.string.page_attachment_too_long_title, R.string.page_attachment_too_long_body, R.string.common_ok);
                return;
            }

            if (mCurrentPhotoTask != null && mCurrentPhotoPath != null) {
                uploadAsync = new UploadAttachmentAsync(this, mCurrentPhotoPath, mCurrentPhotoTask).startTask();
            }
        }

        // These checks use resultCode, not requestCode: a renamed task refreshes every view
        // through the listener, and RESULT_RELOAD_ADAPTER reloads only this list.
        if (resultCode == RESULT_RELOAD_CHECKLIST_NAME) {
            if (mListener != null) {
                mListener.onRefreshAll();
            }
        } else if (resultCode == RESULT_RELOAD_ADAPTER) {
            loadContents();
        }
    }

    /**
     * True only when the file's byte length is at most the configured limit; a file exactly at the
     * limit passes. Any exception is logged and yields false.
     */
    public static boolean isFileSizeValid(Context context, String filepath) {
        boolean valid = false;
        try {
            File file = new File(filepath);

            Long attachmentMaxSize = getAttachmentMaxSize(context);

            if (file != null && file.length() <= attachmentMaxSize) {
                valid = true;
            }

        } catch (Exception ex) {
            ChecklistLogger.exception("TasksList.isFileSizeValid:" + filepath, ex);
        }

        return valid;
    }

    /**
     * Reads the attachments-max-size app setting and multiplies it by 1024. Example: "5120" gives
     * 5,242,880. A missing or non-numeric setting makes the parse throw, and the default of
     * 5,000,000 is returned.
     */
    public static long getAttachmentMaxSize(Context context) {
        long defaultSize = 5000000;
        Long result;
        try {
            String sMax = AppConfigManager.getAppConfig(context).getSetting("attachments-max-size");
            result = Long.parseLong(sMax) * 1024;
        } catch (Exception ex) {
            return defaultSize;
        }

        defaultSize = result;
        return defaultSize;
    }

    /**
     * Creates an empty JPEG in the app's external Pictures directory and records its path in
     * mCurrentPhotoPath for the later upload.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "checklist_" + timeStamp;

        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile adds a random part between prefix and suffix, so two photos taken in the
        // same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // remember the path for the upload once the photo is taken
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Opens the attachment through OpenAttachmentAync using currentTask; the working task is only
     * checked for null.
     */
    public void clickedViewAttachment(long attachmentId) {
        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "attach-view", null, null);
        new OpenAttachmentAync(context, currentTask, attachmentId).startTask();
    }

    /**
     * Drag-and-drop persistence: the dragged task is moved to the target position by the
     * controller, and its success is returned to the caller.
     */
    public boolean drop(long fromTaskId, int from, int to) {
        ChecklistLogger.event(context, isDashboard() ? "dashboard" : "checklist", "dnd", null, null);

        return taskController.movingPosition(fromTaskId, to);
    }

    public void checkChecklist() {

        // this is from currentTask, so there's no cursor to worry about!
        int toStatus = (currentTask.getStatus() == 0 ? 1 : 0);

        // Status 0 becomes 1 and any other value becomes 0, so a completed list is reopened. The
        // controller applies the change to the whole subtree.
        StatusUpdateResult result = taskController.updateStatusToOpenRecursively(currentTask, toStatus);
        if (result.success) {
            // On success the same change is mirrored in memory down the whole tree before the list
            // is redrawn.
            updateStatusRecursively(currentTask, toStatus == 0 ? false : true);

            checklistAdapter.notifyDataSetChanged();
            BusProvider.getInstance().post(new TaskChangedEvent(currentTask.getId()));
        }
    }

    /**
     * Depth-first walk that sets completed on the task and every descendant; recursion depth
     * equals the tree depth.
     */
    protected void updateStatusRecursively(Task task, boolean toStatus) {
        task.setCompleted(toStatus);
        for (Task cur : task.getSubTasks()) {
            updateStatusRecursively(cur, toStatus);
        }
    }

    /**
     * Drag and drop is offered only for manual sorting.
     */
    public boolean isDraggable() {
        // Manual sort is the only order that drop can change, so every other sort disables
        // dragging.
        return (sortSelection == FilterDialog.SORT_MANUALLY);
    }

    /**
     * Returns the cached static value when present, otherwise loads it once from preferences
     * (default false) and caches it for every instance.
     */
    boolean isAdvancedMode() {
        if (advancedMode != null) {
            return advancedMode;
        } else {
            advancedMode = Globals.getBoolean("android-advanced", false, context);
            return advancedMode;
        }
    }

    /**
     * Starts a run of the working task after a login check. Only tasks with an external id can be
     * run; others are silently skipped.
     */
    public void clickedRun() {

        Task task = getWorkingTask();
        if (task == null) {
            return;
        }

        ChecklistLogger.event(context, "task", "menu-run", "actionBar", null);

        if (!loginController.isAlreadyLoggedIn()) {
            if (API.isBadCredentialsFlag(context)) {
                context.showLoggedOutDialog();
            } else {
                // server exception
                context.showUnsupportedOperationDialog();
            }
        } else if (task.getExtId() != null) {
            // The run is proposed under a default name derived from the task name, which the
            // dialog lets the user change.
            String defaultName = DefaultNameHelper.generateDefaultName(task.getName());

            FragmentManager fm = context.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // An earlier run dialog is removed in the same transaction so only one is open, and
            // addToBackStack lets Back close it.
            Fragment prev = fm.findFragmentByTag("RunChecklistDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            RunChecklistDialog newFragment = new RunChecklistDialog();
            newFragment.setRunChecklist(context, task.getExtId(), defaultName);
            newFragment.setListener(this);
            if (!newFragment.isAdded() && !newFragment.isVisible()) {
                newFragment.show(ft, "RunChecklistDialog");
            }
        }
    }

    /**
     * Called by RunChecklistDialog with the task's external id and chosen name; the run itself
     * happens in RunChecklistASync.
     */
    @Override
    public void onRunClick(String taskId, String name) {
        ChecklistLogger.event(context, "task", "run", name, null);
        // The host is cast to Main here, so running works only inside that activity; any other
        // host throws ClassCastException.
        RunChecklistASync runChecklistASync = new RunChecklistASync((Main) context, taskId, name);
        runChecklistASync.startTask();
    }
}
