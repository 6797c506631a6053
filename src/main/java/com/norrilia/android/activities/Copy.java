/*
 * Opens with the task given in "origin" and the list in "tasks", and closes at once if either is
 * missing or the list is empty. The destination list is built by CopyAdapter, which receives the
 * task controller and the list view, and the adapter also decides what Back does while the user
 * browses destinations. The menu offers a help page and copies the tasks to the top level.
 * canCopyTaskTo is a public check that refuses null and any destination that is one of the tasks
 * being copied.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrilia.android.adapters.CopyAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick where copies of the tasks passed in "tasks" go. Both "origin" and a non-empty
 * "tasks" extra are required. The twin of Move.
 */
public class Copy extends BaseActivity {

    ListView listDestinations;

    TaskController controller;
    /**
     * Only checked for presence here; the tasks actually copied come from origins.
     */
    public Task origin;
    /**
     * The tasks to copy, replaced by the "tasks" extra in onCreate.
     */
    public List<Task> origins = new ArrayList<>();
    CopyAdapter adapter;
    Copy context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as Move.
        setContentView(R.layout.activity_move);

        this.context = this;
        origin = (Task) getIntent().getSerializableExtra("origin");
        if (origin == null) {
            // Closes with the back animation when the screen was opened without an origin.
            this.finish();
            this.context.transitionBack();
            return;
        }

        // The extra must be an ArrayList of Task; any other type fails on this cast.
        origins = (ArrayList<Task>) getIntent().getSerializableExtra("tasks");
        if (origins == null || origins.size() == 0) {
            this.finish();
            this.context.transitionBack();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        getSupportActionBar().setTitle(R.string.page_copy_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        listDestinations = (ListView) findViewById(R.id.list);
        controller = new TaskController(this.context);
        // The adapter gets the controller and the list view it fills.
        adapter = new CopyAdapter(this.context, controller, listDestinations);
        listDestinations.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.move_menu, menu);
        // Move's menu is reused, with the dashboard item relabelled for copying.
        menu.findItem(R.id.menu_dashboard).setTitle(R.string.page_copy_dashboard);
        this.tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "copy", null, null);
            String url = "https://support.example/knowledgebase/articles/447903";
            String title = getResources().getString(R.string.page_faq_title);
            // Opens the copy help article; OpenBrowser chooses how the page is shown.
            OpenBrowser.navigateTo(context, url, title);
        } else {
            // any other item copies the tasks to the dashboard
            copyToDashboard();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        // The adapter decides what back means while browsing destinations.
        adapter.goBack();
    }

    /**
     * True for a non-null destination that is not one of the tasks being copied.
     */
    public boolean canCopyTaskTo(Task dest) {
        if (dest == null) {
            return false;
        }
        // Tasks are matched by id. For example, when tasks 5 and 9 are being copied, destination 9
        // is refused and destination 12 is allowed.
        for (Task task : origins) {
            if (task.getId() == dest.getId()) {
                return false;
            }
        }
        return true;
    }

    protected void copyToDashboard() {
        // The event value is the number of tasks being copied.
        ChecklistLogger.event(context, "task", "copied", "dashboard", new Long(origins.size()));
        // A null destination copies the tasks to the top level.
        this.controller.copyTasks(origins, null);
        // The screen closes right after the copy is requested, with the back animation.
        finish();
        context.transitionBack();
    }
}
