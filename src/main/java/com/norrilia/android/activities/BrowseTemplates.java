/*
 * Runs a template search in the background each time the search box text changes, starting with an
 * empty query when the screen opens. Each new search cancels the one still running, and a
 * successful result replaces the templates list that the drop-down adapter reads and opens the
 * drop-down. Picking a row uses its position to find the template in that list, loads the full
 * template by its external id under a progress dialog, and then starts Template with both the id
 * and the loaded template. This screen stays in the back stack, so Back from Template returns to
 * the search.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.norrilia.android.adapters.ChecklistAutoCompleteAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the public templates in the user's language as the user types, and opens the picked
 * one in Template, from where it can be customized.
 */
public class BrowseTemplates extends BaseActivity {

    /**
     * Only the first page is ever asked for, so a search shows at most the rows of that one page.
     */
    static final int FIRST_PAGE = 0;
    /**
     * The page size passed with every search.
     */
    static final int PER_PAGE = 20;

    /**
     * This screen, kept so the inner task classes can reach its fields and use it as a Context.
     */
    BrowseTemplates context;
    TemplateController templateController;
    /**
     * The templates of the latest search, shown by the adapter.
     */
    public List<Task> templates = new ArrayList<>();

    AutoCompleteTextView searchBox;
    ProgressBar progress;
    ChecklistAutoCompleteAdapter adapter;
    /**
     * The search still running, kept only so the next query can cancel it.
     */
    SearchTemplates searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_templates);
        context = this;
        templateController = new TemplateController(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        getSupportActionBar().setTitle(R.string.menu_templates);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        progress = (ProgressBar) findViewById(R.id.progressBar);
        searchBox = (AutoCompleteTextView) findViewById(R.id.search_box);
        adapter = new ChecklistAutoCompleteAdapter(context);
        // The adapter is given no list here; it is refreshed with notifyDataSetChanged after each
        // search replaces templates.
        searchBox.setAdapter(adapter);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picking a row writes its name into the box; that is not a new search.
                if (!searchBox.isPerformingCompletion()) {
                    search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drop-down position maps directly onto the current templates list.
                openTemplate(templates.get(position));
            }
        });

        // The first results are shown before anything is typed.
        search("");
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        finish();
        transitionBack();
    }

    void search(String query) {
        // Only the latest query counts; an earlier search still running is dropped.
        if (searchTask != null) {
            // cancel(true) may interrupt the running search; onPostExecute also checks
            // isCancelled, so a stale result is never shown.
            searchTask.cancel(true);
        }
        searchTask = new SearchTemplates(query);
        searchTask.startTask();
    }

    void openTemplate(Task template) {
        // Records which template was opened, by name, before it is loaded.
        ChecklistLogger.event(context, "templates", "open", template.getName(), null);
        // The search rows are only summaries; the full template is fetched by its external id.
        new LoadTemplate(template.getExtId()).startTask();
    }

    class SearchTemplates extends ChecklistAsyncTask<Void, Void, Task> {
        String query;

        SearchTemplates(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar stays visible until the search's onPostExecute hides it.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Task doInBackground(Void... params) {
            // Searches in the user's chosen language; an empty query, as sent on start, still asks
            // for the first page.
            return templateController.searchTemplates(User.getUserLanguage(context), query, FIRST_PAGE, PER_PAGE);
        }

        @Override
        protected void onPostExecute(Task folder) {
            // Hidden before the checks, so the bar goes away on failure or cancellation too.
            progress.setVisibility(View.GONE);
            // A cancelled search or a closing screen must not touch the list or the views.
            if (isCancelled() || isFinishing()) {
                return;
            }
            // Null means the search itself failed; a folder with no subtasks is just an empty
            // result.
            if (folder == null) {
                showToast(R.string.page_browseTemplates_failed);
                return;
            }
            // The matches are the subtasks of the returned folder; null becomes an empty list so
            // isEmpty and get(position) still work.
            templates = folder.getSubTasks() != null ? folder.getSubTasks() : new ArrayList<Task>();
            adapter.notifyDataSetChanged();
            // The drop-down is a popup, which can only be shown while the box is attached to a
            // window; it is skipped when there is nothing to show.
            if (!templates.isEmpty() && searchBox.getWindowToken() != null) {
                searchBox.showDropDown();
            }
        }
    }

    class LoadTemplate extends ChecklistAsyncTask<Void, Void, Task> {
        String templateId;

        LoadTemplate(String templateId) {
            this.templateId = templateId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in pd so onPostExecute can dismiss it.
            context.pd = showProgressDialog(R.string.common_loading);
        }

        @Override
        protected Task doInBackground(Void... params) {
            return templateController.getTemplate(templateId);
        }

        @Override
        protected void onPostExecute(Task task) {
            // Dismissed only if still showing, then cleared so no stale dialog is kept.
            if (context.pd != null && context.pd.isShowing()) {
                context.pd.dismiss();
                context.pd = null;
            }
            // On failure the user stays on the search screen with a toast.
            if (task == null) {
                showToast(R.string.page_browseTemplates_failed);
                return;
            }
            Intent i = new Intent(context, Template.class);
            // Both the external id and the loaded template are passed to Template.
            i.putExtra("templateId", templateId);
            i.putExtra("task", task);
            // This screen is not finished, so Back from Template returns to the search results.
            startActivity(i);
            transitionInto();
        }
    }
}
