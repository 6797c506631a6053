/*
 * Gets its template in one of three ways: as "template" and "task" extras from a parent DeepLink,
 * by loading it in the background from the link in the intent data, or not at all, in which case
 * it logs an error and closes. setTask shows a task's name in the toolbar, its notes in a header
 * above the list, and hands the task to the adapter. Customizing always sends the whole template,
 * runs under a progress dialog and, on success, starts the dashboard in a new task on the new
 * checklist, saves that checklist as the last page, and closes with RESULT_OK. Each parent
 * DeepLink that receives RESULT_OK passes it on and closes as well.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.DeepLinkAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

/**
 * Shows a template opened from a template link, read-only like Template, and customizes it into a
 * new checklist, with or without an account. Subtasks open in nested DeepLinks ("task" and
 * "template" extras); a customize in any of them closes the whole chain.
 */
public class DeepLink extends BaseActivity {

    /**
     * This screen, kept so the inner task classes can reach its fields and use it as a Context.
     */
    DeepLink context;
    DeepLinkAdapter adapter;
    ListView listView;
    TemplateController templateController;
    /**
     * The whole template as loaded from the link; customize works on it from any level.
     */
    public Task template;

    //header stuff
    View header;
    /**
     * Hidden until setTask finds notes.
     */
    LinearLayout notesLayout;
    /**
     * Disabled so the notes can be read but not edited.
     */
    TextView notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        context = this;
        templateController = new TemplateController(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Inflated with no parent because the list adds it as a header view.
        header = getLayoutInflater().inflate(R.layout.list_header_subtasks, null);
        notesLayout = (LinearLayout) header.findViewById(R.id.notesLayout);
        notesLayout.setVisibility(View.GONE);
        notesField = (TextView) header.findViewById(R.id.notesField);
        notesField.setEnabled(false);

        listView = (ListView) findViewById(R.id.list);
        // The header is added before setAdapter, so it is in place when the adapter is attached.
        listView.addHeaderView(header);
        adapter = new DeepLinkAdapter(context);
        listView.setAdapter(adapter);

        template = (Task) getIntent().getSerializableExtra("template");
        Task task = (Task) getIntent().getSerializableExtra("task");
        // Both extras are needed; with only one of them the screen falls back to loading the link.
        if (template != null && task != null) {
            setTask(task);
        } else if (getIntent().getData() != null) {
            // The full link text is passed to the controller to find the template.
            new LoadTemplateByUrl(getIntent().getDataString()).startTask();
        } else {
            ChecklistLogger.log(Log.ERROR, "DeepLink.onCreate", "Got no link and no template");
            // Logged as an error and closed, because there is nothing to show.
            goBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.template_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "deepLink", null, null);
            String url = "https://support.example/knowledgebase/articles/278404";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        } else if (template != null) { //customize the template
            customize();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        finish();
        transitionBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A nested DeepLink customized the template: this level closes too.
        if (requestCode == Globals.SHOW_SUBTASKS_REQUEST && resultCode == RESULT_OK) {
            // Passes RESULT_OK on to this screen's own parent so the whole chain closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    public void customize() {
        new CustomizeTemplateTask().startTask();
    }

    public void setTask(Task task) {
        // The toolbar shows the name of the task at this level.
        getSupportActionBar().setTitle(task.getName());
        String notes = task.getNotes();
        // Whitespace-only notes count as empty and hide the notes area.
        if (notes != null && notes.trim().length() > 0) {
            notesLayout.setVisibility(View.VISIBLE);
            notesField.setText(notes);
            notesField.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
            notesField.setText("");
            notesField.setVisibility(View.GONE);
        }
        // The adapter lists the given task, one level of the template.
        adapter.setTask(task);
    }

    class LoadTemplateByUrl extends ChecklistAsyncTask<Void, Void, Task> {
        String url;

        LoadTemplateByUrl(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in pd so onPostExecute can dismiss it.
            context.pd = showProgressDialog(R.string.common_loading);
        }

        @Override
        protected Task doInBackground(Void... params) {
            return templateController.getTemplateByUrl(url);
        }

        @Override
        protected void onPostExecute(Task result) {
            if (context.pd != null && context.pd.isShowing()) {
                context.pd.dismiss();
                context.pd = null;
            }
            // A link that cannot be loaded leaves nothing to show, so the screen closes after the
            // toast.
            if (result == null) {
                ChecklistLogger.log(Log.ERROR, "DeepLink.LoadTemplateByUrl", "Could not load:" + url);
                showToast(R.string.page_deepLink_failed);
                goBack();
            } else {
                // At the top level the loaded template is also the task on screen.
                template = result;
                setTask(result);
            }
        }
    }

    class CustomizeTemplateTask extends ChecklistAsyncTask<Void, Void, Task> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context.pd = showProgressDialog(R.string.common_loading);
        }

        @Override
        protected Task doInBackground(Void... params) {
            // Always sends the whole template, even from a nested level showing only a subtask.
            return templateController.customizeTemplateByUrl(template);
        }

        @Override
        protected void onPostExecute(Task resultTask) {
            if (context.pd != null && context.pd.isShowing()) {
                context.pd.dismiss();
                context.pd = null;
            }

            if (resultTask != null) {
                ChecklistLogger.event(context, "deepLink", "customized", template.getName(), null);
                Intent intent = new Intent(getApplicationContext(), Main.class);
                // A fresh task: Back from Main does not return to the template.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The dashboard opens on the checklist just created.
                intent.putExtra(Main.EXTRA_DESTINATION, resultTask.getId());
                intent.putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST);
                // The new checklist is saved as the last page visited.
                Globals.saveLong(Globals.LAST_PAGE, resultTask.getId(), context);
                startActivity(intent);
                // Lets a parent DeepLink see the success in onActivityResult and close too.
                setResult(RESULT_OK);
                finish();
            } else {
                ChecklistLogger.log(Log.ERROR, "DeepLink.CustomizeTemplateTask", "Could not customize");
                // On failure the screen stays open, so the user can try the customize again.
                showToast(R.string.page_deepLink_failed);
            }
        }
    }
}
