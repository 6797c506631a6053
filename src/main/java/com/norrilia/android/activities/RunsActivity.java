/*
 * Lists the stored runs of one checklist and lets the user start a new run or delete an old one.
 * onCreate needs a serialized Task under "checklist". It sets up the list, the run button, the
 * open-tasks checkbox and a swipe-to-delete helper, then starts LoadRuns. The list field is shared
 * with RunsAdapter: LoadRuns replaces it on the main thread, and a confirmed delete removes one
 * entry in place. updatePrevious shows the previous-runs header only while the list holds runs.
 * Starting a run opens PlayerActivity with request code 1025, and coming back from it reloads the
 * list.
 */
package com.norrilia.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrilia.android.adapters.RunsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RunsActivity extends BaseActivity implements View.OnClickListener {
	public Task checklist;
	public RunsActivity context;
	/**
	 * Read by RunsAdapter by adapter position, so every change must be followed by a matching
	 * adapter notify.
	 */
	public List<Run> list = new ArrayList<Run>();

	TextView txtPreviousRuns;
	RecyclerView.LayoutManager mLayoutManager;
	Button btnRun;
	AppCompatCheckBox chkOpenTasks;
	RunController runController;
	RecyclerView listView;
	RunsAdapter runsAdapter;

	/**
	 * Mirrors the checkbox and is passed to PlayerActivity as the "openTasks" extra.
	 */
	boolean openTasks = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runs);
        context = this;
        runController = new RunController(context);
        
        checklist = (Task) getIntent().getSerializableExtra("checklist");
        //check values received is correct
        if (checklist == null){
        	finish();
    		context.transitionBack();
        }else{
	        toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);   
	        getSupportActionBar().setTitle(R.string.page_runs_title);
	        setNavigationIcon(toolbar);
	        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
	        toolbar.inflateMenu(R.menu.help_menu);
	        
	        btnRun = (Button) findViewById(R.id.menu_run);
	        // The button and the checkbox both report to this activity's onClick, which routes by
	        // view id.
	        btnRun.setOnClickListener(this);
	        chkOpenTasks = (AppCompatCheckBox) findViewById(R.id.open_tasks);
	        chkOpenTasks.setOnClickListener(this);
	        
	        listView = (RecyclerView) findViewById(R.id.listView);
	        mLayoutManager = new LinearLayoutManager(context);
	        listView.setLayoutManager(mLayoutManager);
	        runsAdapter = new RunsAdapter(this);
        	listView.setAdapter(runsAdapter);
        	listView.setNestedScrollingEnabled(false);
        	
        	// swipe left to delete a run after confirmation
        	ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        		// Returning false turns off drag reordering; the callback allows only a left
        		// swipe.
        		@Override
        	    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        	        return false;
        	    }
        	    @Override
        	    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {

        	    	// The swiped row stays off screen until the adapter redraws, so each way out
        	    	// of this dialog ends in a notify that brings the row back or removes it.
        	    	new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.popup_confirm))
                    .setMessage(context.getResources().getString(R.string.popup_confirmGeneric))
                    .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel redraws the list so the swiped row slides back.
                            runsAdapter.notifyDataSetChanged();
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int which) {
        	            	dialog.dismiss();
        	            	ChecklistLogger.event(context, "runs", "delete", null, null);
        	            	// The position is read when the user confirms, not when the row was
        	            	// swiped. It can be -1 if the row is no longer bound, which the range
        	            	// check skips.
        	            	int pos = viewHolder.getAdapterPosition();
    	            		if (pos >= 0 && pos < list.size()){
	    	            		Run run = list.get(pos);
	    	            		if (run != null){
	    	            			// The run is deleted from storage first, then from the list,
	    	            			// and then the adapter is told of that one position, so list
	    	            			// and adapter stay in step.
	    	            			runController.delete(run.getId());
	    	            			list.remove(pos);
	    	            			runsAdapter.notifyItemRemoved(pos);
	    	            			// Removing the last run hides the previous-runs header.
	    	            			updatePrevious();
	    	            		}    		            		
    	            		}
        	            }
        	        })
        	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	            public void onCancel(DialogInterface dialog) {
        	                // Back or a tap outside also draws the swiped row back in place.
        	                runsAdapter.notifyDataSetChanged();
        	            }
        	        })
        	        .create()
        	        .show();	            
        	    }
        	};
        	
        	// Attaching the helper is what makes rows swipeable.
        	ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        	itemTouchHelper.attachToRecyclerView(listView);
	        
	        txtPreviousRuns = (TextView) findViewById(R.id.previousRuns);
	        
	        loadRuns();
        }
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help){
        	ChecklistLogger.event(context, "help", "runs", null, null);
        	String url = "http://support.example/knowledgebase/articles/1188001";
        	String title = getResources().getString(R.string.page_faq_title);
        	OpenBrowser.navigateTo(context, url, title);
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void loadRuns(){
    	new LoadRuns().startTask();
    }
    
    @Override
	public void onBackPressed() {
        goBack();
	}
    
    private void goBack(){
    	finish();
		transitionBack();
    }
    
    /**
     * An empty or null list hides the previous-runs header; any run shows it.
     */
    void updatePrevious(){
    	if (list == null || list.size() == 0){
    		txtPreviousRuns.setVisibility(View.GONE);
    	}else{
    		txtPreviousRuns.setVisibility(View.VISIBLE);
    	}
    }
    
    class LoadRuns extends ChecklistAsyncTask<Void, Void, List<Run>> {
        @Override
        protected List<Run> doInBackground(Void... param) {
        	// All runs of this checklist are fetched by its id.
        	List<Run> result = runController.loadRuns(checklist.getId());
            return result;
        }
        
        @Override
        protected void onPostExecute(List<Run> runs) {
               // A null result keeps the old list but hides the header.
               if (runs != null){
            	   list = runs;
            	   updatePrevious();
               }else{
            	   txtPreviousRuns.setVisibility(View.GONE);
               }

               runsAdapter.notifyDataSetChanged();
        }
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
    	// switchMenu reports whether the id was handled, and onClick does not use that value.
    	switchMenu(id);
	}
	
	private boolean switchMenu(int id){
		boolean result = true;
		
		if (id == R.id.menu_run){
			clickedNewRun();
		}else if (id == R.id.open_tasks){
			clickedOpenTasks();
		}else{
			result = false;
		}

		return result;
	}
	
	private void clickedOpenTasks(){
		// Reads the checked state after the click has already toggled it.
		openTasks = chkOpenTasks.isChecked(); 
		ChecklistLogger.event(context, "runs", "open-tasks", (openTasks?"true":"false"), null);
	}
    
    private void clickedNewRun(){
		ChecklistLogger.event(context, "runs", "menu-run", "actionBar", null);
    	Intent i = new Intent(context, PlayerActivity.class);
    	i.putExtra("checklist", checklist);
    	i.putExtra("openTasks", openTasks);
    	// Request code 1025 is the one onActivityResult checks for to reload.
    	startActivityForResult(i, 1025);
		context.transitionInto();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result code reloads, so both a finished and an abandoned run refresh the list.
    	if (requestCode == 1025){
        	loadRuns();
    	}
    }
}
