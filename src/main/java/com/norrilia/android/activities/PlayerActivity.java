/*
 * Plays a checklist one task at a time while recording each task's result in a run. onCreate reads
 * the checklist, an optional run id and the openTasks flag from the intent, and routes the toolbar
 * and the bottom buttons through switchMenu. LoadChecklist then creates or loads the run in the
 * background, loads the task tree and stores its task count; onPostExecute swaps in that tree and
 * steps to the first task. Moving between tasks follows each Task's next()/prev() links, updates
 * the arrow buttons and replaces the shown PlayerFragment. OK, NOK and notes go through
 * RunController, and any RunTask it returns is merged back into run; run and currentTask stay null
 * until loading finishes.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.PlayerFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.dialogs.PlayNotesDialog;

public class PlayerActivity extends BaseActivity implements PlayerFragment.PlayActivityFragment, PlayNotesDialog.PlayNotesDialogListener, View.OnClickListener {

    /**
     * Assigned only inside LoadChecklist.doInBackground, so it is null until the load has run.
     */
    Run run;
    /**
     * -1 means no existing run was passed, and LoadChecklist creates a new one.
     */
    long runId;
    /**
     * checklist starts as the Task from the intent and is replaced by the loaded tree; currentTask
     * stays null until the first nextTask call.
     */
    Task checklist, currentTask;
    RunController runController;
    TaskController taskController;
    PlayerActivity context;

    /**
     * Given both to runController.add when a new run is created and to every PlayerFragment.
     */
    boolean openTasks = false;

    /**
     * The replacer buttons have no click listener; they are shown in place of next or prev when
     * there is no task in that direction.
     */
    ImageButton prev, next, nok, ok, notes, nextReplacer, prevReplacer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        context = this;
        taskController = new TaskController(context);
        runController = new RunController(context);

        checklist = (Task) getIntent().getSerializableExtra("checklist");
        // Without a checklist there is nothing to play, so the activity closes before the toolbar
        // and buttons are wired.
        if (checklist == null) {
            goBack();
            return;
        }

        runId = getIntent().getLongExtra("runId", -1);
        openTasks = getIntent().getBooleanExtra("openTasks", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(checklist.getName());
        toolbar.inflateMenu(R.menu.player_menu);
        // Toolbar items go through the same switchMenu as the button clicks.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int viewId = item.getItemId();
                    return switchMenu(viewId);
                }
            });

        prev = (ImageButton) findViewById(R.id.menu_prev);
        prev.setOnClickListener(this);
        next = (ImageButton) findViewById(R.id.menu_next);
        next.setOnClickListener(this);
        prevReplacer = (ImageButton) findViewById(R.id.menu_prev_replacer);
        nextReplacer = (ImageButton) findViewById(R.id.menu_next_replacer);
        notes = (ImageButton) findViewById(R.id.menu_notes);
        notes.setOnClickListener(this);
        ok = (ImageButton) findViewById(R.id.menu_ok);
        ok.setOnClickListener(this);
        nok = (ImageButton) findViewById(R.id.menu_nok);
        nok.setOnClickListener(this);

        // Started last so every button field is set before onPostExecute calls nextTask, which
        // shows or hides them.
        loadChecklist();
    }

    private void loadChecklist() {
        new LoadChecklist().startTask();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        finish();
        transitionBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switchMenu(viewId);
    }

    /**
     * Maps a view or menu id to its action and returns true when one of the player actions handled
     * it; the help branch logs and opens the FAQ page without setting handled.
     */
    private boolean switchMenu(int viewId) {
        boolean handled = false;

        if (viewId == R.id.menu_prev) {
            handled = true;
            clickedPrev();
        } else if (viewId == R.id.menu_next) {
            handled = true;
            clickedNext();
        } else if (viewId == R.id.menu_notes) {
            handled = true;
            clickedNotes();
        } else if (viewId == R.id.menu_exit) {
            handled = true;
            clickedExit();
        } else if (viewId == R.id.menu_ok) {
            handled = true;
            clickedOK();
        } else if (viewId == R.id.menu_nok) {
            handled = true;
            clickedNOK();
        } else if (viewId == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "run-play", null, null);
            String url = "http://support.example/knowledgebase/articles/1188001";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        }

        return handled;
    }

    private void clickedExit() {
        ChecklistLogger.event(context, "player", "play", "exit", null);

        goBack();
    }

    /**
     * Records result 0 for the current task. On the last task (next() is null) the player stays
     * put and shows OK as selected with NOK cleared; otherwise it moves on to the next task.
     */
    private void clickedOK() {
        ChecklistLogger.event(context, "player", "play", "ok", null);

        RunTask newRT = runController.markResult(run, currentTask, 0);
        if (newRT != null) {
            run.updateTask(newRT);
        }

        if (currentTask == null || currentTask.next() == null) {
            setOKSelected(true);
            setNOKSelected(false);
        } else {
            nextTask();
        }
    }

    /**
     * Same flow as clickedOK but records -1, and on the last task shows NOK as selected instead.
     */
    private void clickedNOK() {
        ChecklistLogger.event(context, "player", "play", "nok", null);

        RunTask newRT = runController.markResult(run, currentTask, -1);
        if (newRT != null) {
            run.updateTask(newRT);
        }

        if (currentTask == null || currentTask.next() == null) {
            setOKSelected(false);
            setNOKSelected(true);
        } else {
            nextTask();
        }
    }

    /**
     * Opens the notes dialog pre-filled with the task's saved notes, if it has any; saving comes
     * back through onDialogSaveClick. It does nothing until both the run and a current task exist.
     */
    private void clickedNotes() {
        ChecklistLogger.event(context, "player", "play", "notes", null);

        if (run != null && currentTask != null) {
            final PlayNotesDialog dialog = new PlayNotesDialog();
            RunTask runTask = run.getRunTask(currentTask.getId());
            if (runTask != null) {
                dialog.setNotes(runTask.getNotes());
            }

            dialog.show(getSupportFragmentManager(), "PlayNotesDialog");
        }
    }

    private void clickedNext() {
        ChecklistLogger.event(context, "player", "play", "next", null);

        nextTask();
    }

    private void clickedPrev() {
        ChecklistLogger.event(context, "player", "play", "prev", null);

        prevTask();
    }

    /**
     * On the first task (prev() is null) nothing changes; otherwise the previous fragment slides
     * in with the reversed animations.
     */
    private void prevTask() {
        if (currentTask != null) {
            Task tmp = currentTask.prev();
            if (tmp != null) {
                currentTask = tmp;
                updateArrows();
                updateFragment(false);
            }
        }
    }

    /**
     * The first call starts at checklist.next(). On the last task currentTask stays the same, so
     * the same task is shown again with the forward animation.
     */
    private void nextTask() {
        if (currentTask == null) {
            currentTask = checklist.next();
        } else {
            Task tmp = currentTask.next();
            if (tmp != null) {
                currentTask = tmp;
            }
        }

        // Reached only when the checklist has no first task: the next arrow is swapped for its
        // replacer and no fragment is shown.
        if (currentTask == null) {
            if (next != null) {
                next.setVisibility(View.GONE);
            }
            if (nextReplacer != null) {
                nextReplacer.setVisibility(View.VISIBLE);
            }
        } else {
            updateArrows();
            updateFragment(true);
        }

    }

    /**
     * Needs a non-null currentTask; both callers call it only after checking that.
     */
    private void updateArrows() {
        Task nextTask = currentTask.next();
        if (nextTask == null) {
            next.setVisibility(View.GONE);
            nextReplacer.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            nextReplacer.setVisibility(View.GONE);
        }
        Task prevTask = currentTask.prev();
        if (prevTask == null) {
            prev.setVisibility(View.GONE);
            prevReplacer.setVisibility(View.VISIBLE);
        } else {
            prev.setVisibility(View.VISIBLE);
            prevReplacer.setVisibility(View.GONE);
        }
    }

    /**
     * With in true it uses the forward animations; with false the four are swapped so the new
     * fragment appears to come from behind. The fragment is replaced, not added to the back stack,
     * and the commit allows state loss because this can run from onPostExecute after the state has
     * been saved.
     */
    private void updateFragment(boolean in) {
        if (currentTask != null) {
            RunTask runTask = run.getRunTask(currentTask.getId());
            PlayerFragment fragment = PlayerFragment.newInstance(currentTask, runTask, openTasks);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (in) {
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            } else {
                ft.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, R.anim.exit, R.anim.enter);
            }
            ft.replace(R.id.fragment_task, fragment);
            if (!isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void setOKSelected(boolean selected) {
        ok.setSelected(selected);
    }

    @Override
    public void setNOKSelected(boolean selected) {
        nok.setSelected(selected);
    }

    @Override
    public void setNotesSelected(boolean selected) {
        notes.setSelected(selected);
    }

    /**
     * Saves the notes on the current task's RunTask and lights the notes button only when the text
     * is non-empty.
     */
    @Override
    public void onDialogSaveClick(String notes) {
        ChecklistLogger.event(context, "player", "play", "notes-saved", null);

        RunTask newRT = runController.updateNotes(run, currentTask, notes);
        if (newRT != null) {
            run.updateTask(newRT);
        }

        setNotesSelected(!StringUtils.isEmpty(notes));
    }

    /**
     * Loads the run and the task tree off the UI thread; a null result from either step closes the
     * player.
     */
    class LoadChecklist extends ChecklistAsyncTask<Void, String, Task> {

        @Override
        protected Task doInBackground(Void... param) {

            // For example, runId -1 creates a new run for the checklist's id with openTasks, while
            // runId 42 loads run 42.
            if (runId == -1){
                run = runController.add(checklist.getId(), openTasks);
            } else {
                run = runController.loadRun(runId);
            }

            if (run == null) {
                return null;
            }

            Task result = taskController.getTreeChecklist(checklist.getId(), -1);
            if (result == null) {
                return null;
            } else {
                // Stores the tree's run task count on the run so the run's total is known before
                // any task is played.
                int totalTasks = result.countRunTasks();
                runController.updateTotalTasks(run.getId(), totalTasks);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Task task) {
            // Only the loaded tree is kept as checklist, so nextTask starts from its first task.
            if (task != null) {
                checklist = task;

                nextTask();
            } else {
                goBack();
            }
        }
    }
}
