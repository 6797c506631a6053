/*
 * Shows a template read-only and lets the user turn it into a checklist of their own. onCreate
 * needs both a templateId and a serialized task in the extras. The task fills the title, an
 * optional notes header and the subtask list through setTask. Any menu action other than help runs
 * CustomizeTemplatesTask, which asks TemplateController for a customized copy in the background.
 * It then opens Main on the new checklist with the back stack cleared; a failed copy just closes
 * the page.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.TemplateAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.OnBoarding.OnBoarding;

public class Template extends BaseActivity {

    Template context;
    TemplateAdapter adapter;
    ListView listView;
    Task task;
	/**
	 * Required together with task; passed to customizeTemplate when the user customizes.
	 */
	public String templateId = null;
    TemplateController templateController;

    //header stuff
    View header;
    /**
     * The notes row of the list header, hidden until setNotes finds non-blank notes.
     */
    LinearLayout notesLayout;
    TextView notesField;
    TextView notesText;

    Toolbar toolbar;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        context = this;
        templateController = new TemplateController(context);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        toolbar.inflateMenu(R.menu.template_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        //header stuff
        header = getLayoutInflater().inflate(R.layout.list_header_subtasks, null);

        notesLayout = (LinearLayout)header.findViewById(R.id.notesLayout);
        notesLayout.setVisibility(View.GONE);
        notesField = (TextView)header.findViewById(R.id.notesField);
        // Disabled, so the notes can be read on this page but not edited.
        notesField.setEnabled(false);

        notesLayout = (LinearLayout)header.findViewById(R.id.notesLayout);
        notesLayout.setVisibility(View.GONE);
        notesText = (TextView)header.findViewById(R.id.notesText);

        listView = (ListView)findViewById(R.id.list);
        // The header is added before setAdapter, which older Android versions require for header
        // views to show.
        listView.addHeaderView(header);


        adapter = new TemplateAdapter(context);

        listView.setAdapter(adapter);

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			templateId = extra.getString("templateId");
			task = (Task) extra.getSerializable("task");
		}

		//Nothing usable was passed in, leave the page
		if(task == null || templateId == null) {
            // goBack only finishes the activity and onCreate carries on; setTask does nothing with
            // a null task.
            ChecklistLogger.log(Log.ERROR, "Template.onCreate", "Got an empty templateId or task");
			goBack();
		}

        setTask(task);

        // The template hint appears one second (1000 ms) after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OnBoarding.displayTemplateCheckHint(Template.this);
            }
        }, 1000);

	} //end - onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu and add items to the action bar.
        getMenuInflater().inflate(R.menu.template_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Any item other than help customizes the template.
        if(itemId == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "template", null, null);
            String url = "https://support.example/knowledgebase/articles/278404";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        } else { //customize the template
            customize();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    } //end - onBackPressed

    /**
     * Finishes without setting a result, so a caller that started this page for a result gets
     * RESULT_CANCELED.
     */
    public void goBack() {
        finish();
        transitionBack();
    }

    public void customize() {
        CustomizeTemplatesTask customizeTemplatesTask = new CustomizeTemplatesTask();
        customizeTemplatesTask.startTask();
    }

    class CustomizeTemplatesTask extends ChecklistAsyncTask<Void, Void, Task> {
        public CustomizeTemplatesTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the activity's pd field so onPostExecute can dismiss it.
            context.pd = showProgressDialog(R.string.common_loading);
        }

        @Override
        protected Task doInBackground(Void... params) {

            // Runs off the UI thread; a null result means the copy could not be made.
            Task resultTask = templateController.customizeTemplate(templateId);
            return resultTask;

        }

        @Override
        protected void onPostExecute(Task resultTask) {

            // The dialog is dismissed and cleared in both outcomes before the page is left.
            if (context.pd != null && context.pd.isShowing()) {
                context.pd.dismiss();
                context.pd = null;
            }

            if (resultTask != null) {

                Intent intent = new Intent(getApplicationContext(), Main.class);
                // NEW_TASK with CLEAR_TASK leaves Main as the only activity, so going back from
                // the new checklist does not return to this template.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("EXTRA_DESTINATION", resultTask.getId());
                intent.putExtra("EXTRA_MAIN_TYPE", Main.MAIN_TYPE_CHECKLIST);
                //Remember the last page
                Globals.saveLong("LAST_PAGE", resultTask.getId(), context);
                startActivity(intent);
                finish();

            } else { //we must have had some trouble customizing the template
                ChecklistLogger.log(Log.ERROR, "AddChecklist.CustomizeTemplatesTask", "Could not customize");
                context.goBack();
            }

        } //end - onPostExecute

    } //end - CustomizeTemplatesTask

    /*
     * Set the task for the caption name,
     * subtasks displayed
     * notes displayed
     */
    public void setTask(Task task) {

        // A null task leaves the title, notes and list untouched.
        if(task != null) {

            getSupportActionBar().setTitle(task.getName());
            setNotes(task.getNotes());

            adapter.setTask(task);

        }
    }

    /*
     * Set the notes for task, update header
     */
    public void setNotes(String notes) {

        // Whitespace-only notes count as none: "  " hides the header row and clears the text.
        if(notes != null && notes.trim().length() > 0) {
            notesLayout.setVisibility(View.VISIBLE);
            notesField.setText(notes);
            notesField.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
            notesField.setText("");
            notesField.setVisibility(View.GONE);
        }

    }

}
