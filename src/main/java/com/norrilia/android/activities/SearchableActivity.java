/*
 * Runs a task search on every text change and shows the matches through a Cursor handed to
 * SearchResultsAdapter. Each change starts its own LoadSearchResults, which queries TaskDAO off
 * the main thread. In onPostExecute it closes the cursor being shown before keeping the new one.
 * openSearch, called with the picked task id, closes the cursor and finishes with that id as the
 * result, and onDestroy closes whatever cursor is still held.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.adapters.SearchResultsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

/**
 * Searches tasks as the user types. The picked task id is returned to the caller with
 * RESULT_LOAD_CHECKLIST and the extra "EXTRA_DESTINATION".
 */
public class SearchableActivity extends BaseActivity {
	SearchableActivity context;
	AppCompatEditText searchBox;
	SearchResultsAdapter searchAdapter;
	/**
	 * The one cursor this screen keeps open. closeCursor closes it and sets it to null, so a
	 * second call does nothing.
	 */
	Cursor cursor;
	RecyclerView listView;
	RecyclerView.LayoutManager mLayoutManager;
	Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_search);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar); 
		this.setNavigationIcon(toolbar);
		getSupportActionBar().setTitle(null);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		listView = (RecyclerView) findViewById(R.id.listView);
		mLayoutManager = new LinearLayoutManager(context);
		listView.setLayoutManager(mLayoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), DividerItemDecoration.VERTICAL);
		listView.addItemDecoration(dividerItemDecoration);
        searchAdapter = new SearchResultsAdapter(this);
    	listView.setAdapter(searchAdapter);
		
		searchBox = (AppCompatEditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every edit, deletions included, starts a new search with the whole current text.
				new LoadSearchResults(s.toString()).startTask();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}
	
	public void openSearch(long taskId){
		// The cursor is closed before the screen finishes, so none is left open.
		closeCursor();
		Intent i = new Intent();
		i.putExtra("EXTRA_DESTINATION", taskId);
		// The caller reads the task id from "EXTRA_DESTINATION" when this result code comes back.
		setResult(BaseFragment.RESULT_LOAD_CHECKLIST, i);
		
		finish();
		transitionBack();
	}
	
    private void closeCursor(){
    	if (cursor != null){
    		cursor.close();
    		cursor = null;
    		TaskDAO taskDAO = new TaskDAO();
    		taskDAO.close();
    	}
    }
    
    @Override
	public void onBackPressed() {
        goBack();
	}
    
    public void goBack(){
    	finish();
		transitionBack();
    }

	@Override
	protected void onDestroy() {
		closeCursor();
		super.onDestroy();
	}
	
	
	class LoadSearchResults extends ChecklistAsyncTask<Void, Void, Cursor> {
		/**
		 * Trimmed once in the constructor, so leading and trailing spaces never reach the query.
		 */
		String kw;

		public LoadSearchResults(String kw) {
			this.kw = StringUtils.trim(kw);
		}
		
		@Override
        protected Cursor doInBackground(Void... param) {
        	Cursor result;
        	// A keyword that is empty after trimming gives a null cursor, and setCursor(null)
        	// below then clears the shown list.
        	if (StringUtils.isEmpty(this.kw)){
        		result = null;
        	}else{
    			TaskDAO taskDAO = new TaskDAO();
    			result = taskDAO.searchTasksCursor(kw);
        	}
        	return result;
        }
		
		@Override
        protected void onPostExecute(Cursor result) {
			// The shown cursor is swapped here, on the main thread that reads it, and only the
			// latest one stays in the field. A result that arrives after the screen is gone is
			// closed at once.
			closeCursor();
			cursor = result;
			if (isDestroyed()){
				closeCursor();
			}
			// The adapter gets the new cursor, or null, in the same step that the old one was
			// closed.
			searchAdapter.setCursor(result);
			searchAdapter.notifyDataSetChanged();
		}
	}
}
