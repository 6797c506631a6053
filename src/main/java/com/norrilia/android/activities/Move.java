/*
 * Lets the user choose a destination for the tasks passed in the "tasks" extra. An "origin" task
 * is also required, and either missing extra finishes the activity at once. A MoveAdapter over a
 * TaskController fills the list and handles back navigation. The menu either opens a help page or
 * moves every task to the dashboard and returns RESULT_RELOAD_ALL to the caller. A one-time chain
 * of onboarding hints runs a second after creation.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrilia.android.adapters.MoveAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.OnBoarding.OnBoarding;

import java.util.ArrayList;
import java.util.List;

public class Move extends BaseActivity {

    ListView listDestinations;

    TaskController controller;
    /**
     * Required extra; without it onCreate returns before any view or adapter is set up.
     */
    public Task origin;
    /**
     * Replaced in onCreate by the "tasks" extra, which must be a non-empty ArrayList.
     */
    public List<Task> origins = new ArrayList<>();
    MoveAdapter adapter;
    Move context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move);

        this.context = this;
        origin = (Task) getIntent().getSerializableExtra("origin");
        if (origin == null) {
            this.finish();
            this.context.transitionBack();
            // Returning here leaves adapter null, so later calls must not rely on it.
            return;
        }

        origins = (ArrayList<Task>) getIntent().getSerializableExtra("tasks");
        if (origins == null || origins.size() == 0) {
            this.finish();
            this.context.transitionBack();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        getSupportActionBar().setTitle(R.string.page_move_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.move_menu);

        listDestinations = (ListView) findViewById(R.id.list);
        controller = new TaskController(this.context);
        adapter = new MoveAdapter(this.context, controller, listDestinations);
        listDestinations.setAdapter(adapter);

        // The hints wait one second and are skipped once HINT_MOVE_ALL has been recorded; each
        // hint shows only if the one before returned true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!OnBoarding.didWeShow(context, "HINT_MOVE_ALL")) {
                    // display onboarding
                    if (OnBoarding.displayMoveNameHint(context)) {
                        if (OnBoarding.displayMoveArrowHint(context)) {
                            OnBoarding.displayMoveDashboardHint(context);
                        }
                    }
                }
            }
        }, 1000);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.move_menu, menu);
        // Menu icons are tinted from the theme attributes colorIcons and colorAccent.
        this.tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "move", null, null);
            String url = "https://support.example/knowledgebase/articles/447903";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        } else {
            // any other item moves the tasks to the dashboard
            moveToDashboard();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar navigation icon both go to the adapter's goBack.
        goBack();
    }

    public void goBack() {
        adapter.goBack();
    }

    /**
     * Returns false for a null destination or for one of the tasks being moved, and also when dest
     * is not synced; otherwise true. An empty origins list gives true even for null. Example:
     * moving tasks 5 and 7 into synced task 7 passes task 5 and returns false at task 7.
     */
    public boolean canMoveTaskTo(Task dest) {
        for (Task task : origins) {
            if (dest != null && task.getId() != dest.getId()) {
                if (!dest.isSync()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    protected void moveToDashboard() {
        ChecklistLogger.event(context, "task", "moved", "dashboard", null);
        // A null destination moves the tasks to the dashboard. RESULT_RELOAD_ALL makes Main refresh
        // the dashboard and the content.
        this.controller.moveTasks(origins, null);
        // The incoming intent is sent back as the result data.
        Intent intent = getIntent();
        setResult(BaseFragment.RESULT_RELOAD_ALL, intent);
        finish();
        context.transitionBack();
    }

    /**
     * Returns the title view of the row at position 1, not 0, or null when there is no adapter, no
     * row, or no view for that position.
     */
    public View getFirstActiveTitle() {
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        } else {
            View row = this.getViewByPosition(1, listDestinations);
            if (row == null) {
                return null;
            }
            View view = row.findViewById(R.id.title);
            return view;
        }
    }

    /**
     * Scans rows from the top for the first whose goDeep view is visible; a missing row ends the
     * scan with null.
     */
    public View getFirstActiveDeep() {
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = this.getViewByPosition(i, listDestinations);
                if (row == null) {
                    return null;
                }
                View view = row.findViewById(R.id.goDeep);
                if (view.getVisibility() == View.VISIBLE) {
                    return view;
                }
            }
            return null;
        }
    }

    /**
     * Visible rows come from the ListView's children, offset by the first visible position; for
     * any other row the adapter builds a new view, which is not the one on screen. Example: with
     * rows 4 to 9 shown, position 6 is child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

}
