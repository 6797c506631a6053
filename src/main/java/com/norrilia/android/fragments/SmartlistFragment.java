/*
 * Shows the tasks of one integer smart-list category in the shared checklist fragment base, with
 * dragging turned off and a help menu. The category and title come from the arguments built by
 * getInstance, or from saved state after recreation, and onSaveInstanceState writes them back.
 * Once the activity exists, loadContents starts LoadSmartList. That task asks taskController for
 * the category's task off the main thread, stores it as currentTask and tells the adapter to
 * redraw.
 */
package com.norrilia.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

public class SmartlistFragment extends ChecklistBaseFragment {

    /**
     * Bundle keys shared by the arguments and the saved state. onOptionsItemSelected declares a
     * local TITLE that shadows this constant.
     */
    public static final String TITLE = "TITLE";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public int category;
    String title;

    /**
     * Puts MAX_LEVELS = 1 into the caller's own bundle rather than a copy, then uses that bundle
     * as the arguments. The bundle must be non-null, and it must hold CATEGORY_ID and TITLE for
     * onCreate to find them; otherwise category reads as 0 and title as null.
     */
    public static SmartlistFragment getInstance(Bundle bundle) {
        SmartlistFragment instance = new SmartlistFragment();
        bundle.putInt("MAX_LEVELS", 1);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state, as onSaveInstanceState writes it, wins over arguments. If it lacks
        // CATEGORY_ID, getInt yields 0, the same value as Globals.IMPORTANT.
        if (savedInstanceState != null) {
            category = savedInstanceState.getInt(CATEGORY_ID);
            title = savedInstanceState.getString(TITLE);
        } else if (getArguments() == null) {
            // With neither saved state nor arguments, the method returns before setHasOptionsMenu,
            // so no help menu is shown and category keeps its field default.
            return;
        } else {
            category = getArguments().getInt(CATEGORY_ID);
            title = getArguments().getString(TITLE);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(CATEGORY_ID, category);
        outState.putString(TITLE, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Built after super.onCreateView returns, so it uses the listView and context left by that
        // call. LoadSmartList later notifies this adapter, so it must exist before loadContents
        // runs.
        checklistAdapter = new ChecklistBaseAdapter(this, context, listView, true);
        listView.setAdapter(checklistAdapter);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the activity exists and the adapter from onCreateView is in
        // place.
        loadContents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (context != null) {
            context.getMenuInflater().inflate(R.menu.help_menu,
                    menu);
            context.tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "smartlist", null, null);
            String URL = "https://checklist.uservoice.com/knowledgebase/articles/278488";
            String TITLE = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, URL, TITLE);
        }
        // The help item is handled here, but super's result is still returned, so the base class
        // also sees every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void loadContents() {
        new LoadSmartList().startTask();
    }

    class LoadSmartList extends ChecklistAsyncTask<Void, String, Task> {

        @Override
        protected Task doInBackground(Void... param) {
            // Runs off the main thread and reads category as onCreate set it from saved state or
            // arguments.
            return taskController.getSmartList(category);
        }

        @Override
        protected void onPostExecute(Task task) {
            // Back on the main thread, the loaded task replaces currentTask and the adapter
            // redraws from it.
            currentTask = task;
            checklistAdapter.notifyDataSetChanged();
        }
    }
}
