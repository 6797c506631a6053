/*
 * Shows one checklist's tasks as a list to be answered, with rows built by PlayAdapter from a
 * cursor that LoadChecklists fetches off the main thread. The checklist id comes from the
 * launching intent, and an optional task id makes the list scroll to that task after the first
 * load. A saved answer or note goes through TaskController and triggers a fresh load that swaps
 * the adapter's cursor. A TaskChangedEvent for this checklist arriving on the bus does the same.
 * Bus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.norrilia.android.player;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.SmoothScrollLinearLayoutManager;
import com.norrilia.android.views.dialogs.ANotesDialog;
import com.squareup.otto.Subscribe;

public class PlayActivity extends BaseActivity implements ANotesDialog.ANotesDialogListener {
	public PlayActivity context;

    PlayAdapter adapter;

	TaskController taskController;

	Long checklistId;
    /**
     * Task id to scroll to once; LoadChecklists clears it on the first load so later reloads keep
     * the user's place.
     */
    Long scrollTo;

	TaskDAO taskDAO = new TaskDAO();

    public RecyclerView listView;
    LinearLayoutManager mLayoutManager;

    /**
     * Screen density, read once per process and shared statically.
     */
    public static Float scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		context = this;
        taskController = new TaskController(context);

		// Without a checklist id there is nothing to show, so the activity closes at once and
		// skips the rest of the setup, including bus registration.
		checklistId = (Long) getIntent().getSerializableExtra("EXTRA_DESTINATION");
        if (checklistId == null) {
            finish();
            context.transitionBack();
        } else {
            scrollTo = (Long)getIntent().getSerializableExtra("EXTRA_TASK");

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.page_play_title);

            setNavigationIcon(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            toolbar.inflateMenu(R.menu.help_menu);

            listView = (RecyclerView) findViewById(R.id.listView);

            mLayoutManager = new SmoothScrollLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(mLayoutManager);

            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(context,
                            LinearLayoutManager.VERTICAL);
            dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
            listView.addItemDecoration(dividerItemDecoration);

            if (scale == null) scale = context.getResources().getDisplayMetrics().density;

            // Starts with no cursor, so the list stays empty until LoadChecklists delivers one.
            adapter = new PlayAdapter(context,null);
            listView.setAdapter(adapter);
            listView.setNestedScrollingEnabled(false);

            // Registered only after the adapter exists, because a bus event reloads contents into
            // it.
            BusProvider.getInstance().register(this);

            loadContents();
        }
	}

	private void loadContents() {
		new LoadChecklists().startTask();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		finish();
		context.transitionBack();
	}

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        // Closes the cursor the list shows.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Subscribe
    public void taskChangedEventAvailable(TaskChangedEvent event) {
        // Reloads only when the event's id equals this checklist's id; other events are ignored.
        if (event.getTaskId() == checklistId.longValue()) {
            loadContents();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_help) {
			ChecklistLogger.event(context, "help", "play", null, null);
			String url = "http://support.example/knowledgebase/articles/1836460";
			String title = getResources().getString(R.string.page_faq_title);
			OpenBrowser.navigateTo(context, url, title);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes any earlier notes dialog found by its tag before showing a new one, so at most one
	 * is open. This activity receives the dialog's save and cancel callbacks.
	 */
	public void openANotesDialog(long id, String aNotes) {
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("ANotesDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null); //Adds to Back Stack, but does not set the name.

		ChecklistLogger.screen(context, "ANotes");
		// Create an instance of the dialog fragment and show it
		ANotesDialog newFragment = new ANotesDialog();
		newFragment.setNotes(context, id, aNotes);
		newFragment.setListener(this);
		if (!newFragment.isAdded() && !newFragment.isVisible()) {
			newFragment.show(ft, "ANotesDialog");
		}
	}

	@Override
	public void onANotesDialogSaveClick(long id, String value) {
		// Reloads the list only when the controller reports the notes were saved.
		boolean success = taskController.updateANotes(id, value);
		if (success) {
			loadContents();
		}
	}

	@Override
	public void onANotesDialogCancelClick() {
	}

	/**
	 * Saves the answer through the controller and reloads so the rows reflect it; a failed update
	 * leaves the list as it is.
	 */
	public void updateAnswer(long id, String value) {
		boolean success = taskController.updateAnswer(id, value);
		if (success) {
			loadContents();
		}
	}

	/**
	 * Asynchronous activities to load checklists data
	 */
	class LoadChecklists extends ChecklistAsyncTask<Void, String, Cursor> {

        Integer mScrollTo = null;

		@Override
		protected Cursor doInBackground(Void... param) {
			// Scans the cursor for the target task's row. If the id sits in the third row,
			// mScrollTo becomes 2. The scan leaves the cursor moved, but CursorAdapter moves it to
			// each requested position when rows are read.
			Cursor checklistsCursor = taskDAO.getPlayCursor(checklistId);
            if (PlayActivity.this.scrollTo != null) {
                long scrollTo = PlayActivity.this.scrollTo;
                // Cleared here so that only this load scrolls.
                PlayActivity.this.scrollTo = null;
                int position = 0;
                while (checklistsCursor.moveToNext()) {
                    if (checklistsCursor.getLong(checklistsCursor.getColumnIndex("id")) == scrollTo) {
                        mScrollTo = position;
                        break;
                    }
                    position++;
                }
            }
			return checklistsCursor;
		}

		@Override
		protected void onPostExecute(Cursor checklistsCursor) {
			if (checklistsCursor != null) {

				adapter.changeCursor(checklistsCursor);

                // Scrolls after a fixed 2000 ms delay and puts the target row at the top. If the
                // id was not found, nothing scrolls.
                if (mScrollTo != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mLayoutManager.scrollToPositionWithOffset(mScrollTo, 0);
                            mScrollTo = null;
                        }
                    }, 2000);
                }
			}
		}
	}
}
