/*
 * Shows one stored run of a checklist: a header with the checklist name, runner, start time, ok
 * and nok counts, note count and completion percentage, and below it one row per task with its
 * answer. onCreate needs a serialized Task under "checklist" and a run id under "runId", and
 * closes the screen at once when either is missing. Otherwise it wires the views and starts
 * LoadRun. LoadRun loads the run and the checklist's task chain off the main thread and builds the
 * rows there. Its onPostExecute then fills the header and swaps the rows into list for
 * RunResultAdapter.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.adapters.RunResultAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.models.RunTaskResult;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunResultActivity extends BaseActivity{
	/**
	 * Checklist from the "checklist" extra; its id selects the task tree to load and its name
	 * heads the screen.
	 */
	public Task checklist;
	public Long runId;
	/**
	 * Set only in LoadRun.onPostExecute when the run loads, so it stays null if loading found
	 * nothing.
	 */
	public Run run;
	RunResultAdapter runAdapter;
	public RunResultActivity context;
	/**
	 * Read by RunResultAdapter. LoadRun builds each load's rows on the background thread and puts
	 * them here on the main thread.
	 */
	public List<RunTaskResult> list = new ArrayList<RunTaskResult>();

	RecyclerView.LayoutManager mLayoutManager;
	RunController runController;
	TextView txtChecklistName;
	TextView txtRunner;
	TextView txtDate;
	TextView txtOk;
	TextView txtNOk;
	TextView txtNotes;
	TextView txtCompleted;
	TextView labelCompleted;
	ImageView imgNotes;
	RecyclerView listView;
	ContactDAO contactDAO;

	boolean openTasks = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_result);
        context = this;
        runController = new RunController(context);
        contactDAO = new ContactDAO();
        
        checklist = (Task) getIntent().getSerializableExtra("checklist");
        //check values received is correct
        if (checklist == null){
        	// Without a checklist there is nothing to show, so the screen closes before any view
        	// is looked up.
        	finish();
    		context.transitionBack();
        }else{
        	// getLongExtra returns the -1 default when the extra is absent, and the check below
        	// treats that like a missing id.
        	runId = getIntent().getLongExtra("runId", -1);
    		if (runId == null || runId == -1){
    			finish();
    			context.transitionBack();
    		}else{
		        toolbar = (Toolbar) findViewById(R.id.toolbar);
		        setSupportActionBar(toolbar);   
		        getSupportActionBar().setTitle(R.string.page_run_title);
		        setNavigationIcon(toolbar);
		        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
		        toolbar.inflateMenu(R.menu.help_menu);
		        
		        listView = (RecyclerView) findViewById(R.id.listView);
		        mLayoutManager = new LinearLayoutManager(context);
		        listView.setLayoutManager(mLayoutManager);
		        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), DividerItemDecoration.VERTICAL);
		        listView.addItemDecoration(dividerItemDecoration);
		        listView.setNestedScrollingEnabled(false);
		        // The adapter is built on this activity and reads its list field, which is still
		        // empty until LoadRun finishes.
		        runAdapter = new RunResultAdapter(this);
	        	listView.setAdapter(runAdapter);
	        	
		        txtChecklistName = (TextView) findViewById(R.id.checklistName);
		        txtDate = (TextView) findViewById(R.id.date_time);
		        txtOk = (TextView) findViewById(R.id.ok);
		        txtNOk = (TextView) findViewById(R.id.nok);
		        txtCompleted = (TextView) findViewById(R.id.completed);
		        labelCompleted = (TextView) findViewById(R.id.labelCompleted);
		        txtNotes = (TextView) findViewById(R.id.notes);
		        imgNotes = (ImageView) findViewById(R.id.labelNotes);
		        txtRunner = (TextView) findViewById(R.id.runner);
		        
		        // Started last, after every view that onPostExecute writes to has been found.
		        loadRun();
	        }
        }
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        // Tints the menu icons with the theme's colorIcons and colorAccent attributes.
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The help item logs an event and opens the FAQ page in the in-app browser under the FAQ
        // title.
        if (id == R.id.menu_help){
        	ChecklistLogger.event(context, "help", "run-result", null, null);
        	String url = "http://support.example/knowledgebase/articles/1188001";
        	String title = getResources().getString(R.string.page_faq_title);
        	OpenBrowser.navigateTo(context, url, title);
        }
        // Every item, help included, still falls through to the base handling.
        return super.onOptionsItemSelected(item);
    }
    
    private void loadRun(){
    	new LoadRun().startTask();
    }
    
    @Override
	public void onBackPressed() {
        goBack();
	}
    
    /**
     * Both the toolbar arrow and the back key close the screen here, pairing finish with the back
     * transition.
     */
    private void goBack(){
    	finish();
		transitionBack();
    }
    
    /**
     * doInBackground gathers the run and its rows off the main thread, and onPostExecute publishes
     * both on the main thread.
     */
    class LoadRun extends ChecklistAsyncTask<Void, Void, Run> {
        /**
         * Filled only in doInBackground and handed over whole in onPostExecute, so the adapter
         * never reads a half-built list.
         */
        List<RunTaskResult> rows = new ArrayList<RunTaskResult>();

        @Override
        protected Run doInBackground(Void... param) {
        	// Loaded by the id from the intent.
        	Run result = runController.loadRun(runId);
        	// A run that is no longer stored has nothing to show.
        	if (result == null){
        		return null;
        	}
        	// A contact id of -1 skips the name lookup, and if the name is then empty the runner
        	// line falls back to the runs_run_you text.
        	if (result.getContactId() != -1L){
	        	String name = contactDAO.getNameById(result.getContactId());
	        	result.setContactName(name);
			}
        	//fill temporal list with the results
        	// The checklist is the head of a chain of tasks walked with next(). The head itself
        	// gets no row, and an empty chain gives an empty list. The whole tree is loaded, as
        	// the player walks it: the list screen may hand on its first level only.
        	Task tree = new TaskDAO().loadChecklist(checklist.getId(), -1);
        	Task task = tree == null ? null : tree.next();
        	do{
	        	if (task != null){
        			RunTaskResult res = new RunTaskResult();
	        		res.setName(task.getName());
	        		// This run's answer for the task is looked up by task id.
	        		RunTask rt = result.getRunTask(task.getId());
	        		
	        		if (rt != null){
	        			res.setResult(rt.getResult());
	        			res.setNotes(rt.getNotes());
	        		}else{
	        			// task not answered in this run
	        			res.setResult(-2);
	        		}
	        		rows.add(res);
		        	// Advancing stays inside the null check, so with no first task the body does
		        	// nothing and the do-while ends after one pass.
		        	task = task.next();
	        	}
        	}while(task != null);
            return result;
        }
        
        @Override
        protected void onPostExecute(Run result) {
               // A null run leaves the header as laid out but still swaps in rows, which is empty
               // because doInBackground returned before adding any.
               if (result != null){
            	   run = result;
            	   
            	   // underline checklist name
            	   SpannableString content = new SpannableString(checklist.getName());
            	   // The underline span covers the whole name, from 0 to its length.
            	   content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            	   txtChecklistName.setText(content);
            	   
		           txtOk.setText(""+run.getOk());
		           txtNOk.setText(""+run.getNok());
		           // With zero notes, both the count and its icon are hidden rather than showing
		           // 0.
		           if (run.getNotes() > 0){
		        	   txtNotes.setText(""+run.getNotes());
		        	   txtNotes.setVisibility(View.VISIBLE);
		        	   imgNotes.setVisibility(View.VISIBLE);
		           }else{
		        	   txtNotes.setVisibility(View.GONE);
		        	   imgNotes.setVisibility(View.GONE);
		           }
						           
		           Date date = run.getStart();
		           // A run with no start date keeps whatever text the layout gave the date view.
		           if (date != null){
		        	   txtDate.setText(android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date));
		           }
		           // A total of zero hides the completion line, so the division below never
		           // divides by zero.
		           if (run.getTotalTasks() == 0){
		        	   txtCompleted.setVisibility(View.GONE);
		        	   labelCompleted.setVisibility(View.GONE);
		           }else{
		        	   txtCompleted.setVisibility(View.VISIBLE);
		        	   labelCompleted.setVisibility(View.VISIBLE);
		        	   int answered = run.getOk() + run.getNok();
		        	   // Answered share in whole percent, truncated: 3 ok and 1 nok of 8 tasks
		        	   // gives 4*100/8 = 50, and 1 of 3 gives 33.
		        	   int percentage = answered * 100 / run.getTotalTasks();
		        	   txtCompleted.setText(percentage + "%");
		           }
		                
		           if ((StringUtils.isEmpty(run.getContactName()))){
		        	   txtRunner.setText(R.string.runs_run_you);
		           }else{
		        	   txtRunner.setText(run.getContactName());
		           }
               }
               
               // The list is replaced, not appended to, so each load shows only its own rows.
               list = rows;
               runAdapter.notifyDataSetChanged();
        }
	}
}
