/*
 * Provides one screen for entering a task name, either adding new tasks under a parent or renaming
 * an existing task or checklist, with the mode chosen by intent extras. onCreate reads those
 * extras, sets the toolbar title and icons, and wires an autocomplete input field whose edits
 * toggle the orange and blue icons through setAddIcon. The keyboard Done/Enter action, the ok area
 * and the orange button all call saveResult. In add mode saveResult inserts through
 * TaskController, advances the insert position, clears the field and stays open so more tasks can
 * be added, marking the screen dirty for goBack. In edit mode it renames the task and finishes
 * with the new name and cursor as its result.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.TasksAutoCompleteAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.CopyPasteActionMode;

import java.util.ArrayList;

public class AddEditTask extends BaseActivity implements View.OnClickListener {

	public static final String EXTRA_PARENT_ID = "parentId";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_TASK_ID = "taskId";
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_ADD = "add";
	public static final String EXTRA_CURSOR = "cursor";

	AutoCompleteTextView inputField;
	Button addOrange, addBlue;
	/**
	 * Set once at least one task has been added, so that goBack reports RESULT_RELOAD_ADAPTER to
	 * the caller.
	 */
	boolean dirty = false;
	/**
	 * Advanced after each successful add so consecutive additions stack in order.
	 */
	int position = 0; // position at which a new task is added
	long parentId = 0, taskId = 0; // parent for adding, task for editing
	/**
	 * Not used on this screen; it is returned unchanged in the edit-mode result intent.
	 */
	int cursor = 0;
	boolean add = false;
	String name;
	Toolbar toolbar;
	ArrayList<String> keywords;
	AddEditTask context;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read data from the intent
		Bundle extras = getIntent().getExtras();

		// Without extras there is nothing to add or edit, so the screen closes at once, before
		// context is assigned.
		if (extras == null) {
			goBack();
		} else {
			this.parentId = extras.getLong(EXTRA_PARENT_ID);
			this.taskId = extras.getLong(EXTRA_TASK_ID);
			this.position = extras.getInt(EXTRA_POSITION);
			this.add = extras.getBoolean(EXTRA_ADD);
			this.cursor = extras.getInt(EXTRA_CURSOR);
			// Label used in log events: add mode gives AddTask, editing with parentId 0 gives
			// EditChecklist, and any other edit gives EditTask.
			activityName = add ? "AddTask" : parentId == 0 ? "EditChecklist" : "EditTask";
			this.name = extras.getString(EXTRA_NAME);
			// A missing name becomes "" so the append and isValidName calls below never see null.
			this.name = (this.name == null) ? "" : this.name;

			setContentView(R.layout.activity_add_task);
			this.context = this;
			RelativeLayout ok = (RelativeLayout) findViewById(R.id.ok);
			ok.setOnClickListener(context);

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			setNavigationIcon(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			// Default title
			getSupportActionBar().setTitle(R.string.page_addTask_title);

			addOrange = (Button) findViewById(R.id.doneOrange);
			addOrange.setOnClickListener(context);
			addBlue = (Button) findViewById(R.id.done);

			if (add) {
				toolbar.setTitle(getResources().getString(R.string.page_addTask_title));
			} else {
				if (parentId == 0) {
					toolbar.setTitle(getResources().getString(R.string.page_editChecklist_title));
				} else {
					toolbar.setTitle(getResources().getString(R.string.page_editTask_title));
				}
				// Only edit mode switches the icon backgrounds: a non-empty name shows the done
				// icons, otherwise the add icons; add mode keeps the layout's defaults.
				if (isValidName(name)) {
					addOrange.setBackgroundResource(R.drawable.done_orange);
					addBlue.setBackgroundResource(R.drawable.done);
				} else {
					addOrange.setBackgroundResource(R.drawable.add_orange);
					addBlue.setBackgroundResource(R.drawable.add);
				}
			}

			keywords = new ArrayList<>();
			TasksAutoCompleteAdapter autoCompleteAdapter = new TasksAutoCompleteAdapter(context, R.layout.row_autocomplete_task);
			inputField = (AutoCompleteTextView) findViewById(R.id.inputField);
			inputField.setAdapter(autoCompleteAdapter);
			inputField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());

			AppConfig appConfig = AppConfigManager.getAppConfig(context);
			// Suggestions start after 2 typed characters unless the config setting
			// tasks-autocomplete-chars holds an integer; a missing or non-numeric value makes
			// parseInt throw and leaves 2.
			int autocompleteChars = 2;
			try {
				autocompleteChars = Integer.parseInt(appConfig.getSettings().get("tasks-autocomplete-chars"));
			} catch (Exception e) {
			}
			inputField.setThreshold(autocompleteChars);
			// Prefills the field with the existing name when editing.
			inputField.append(name);
			inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Stays null if the tapped suggestion cannot be read; the event is logged
					// either way.
					String tappedKeyword = null;
					try {
						tappedKeyword = parent.getItemAtPosition(position).toString();
					} catch (Exception e) {
					}
					ChecklistLogger.event(context, "task", activityName + "-autocomplete", tappedKeyword, null);
				}
			});

			inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					// Either the IME Done action or a hardware Enter key-down saves; checking only
					// ACTION_DOWN keeps the matching key-up from saving a second time, and
					// returning true consumes the event.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_DOWN)) {

						saveResult();
						return true;

					} else {
						return false;
					}
				}

			});

			inputField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setAddIcon();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// Initial call so the icons match the prefilled name before any typing.
			setAddIcon();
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

		// Open links
		if (id == R.id.menu_help) {
			// The logged help topic and the help page both depend on the mode; the page opens in
			// the in-app browser.
			ChecklistLogger.event(context, "help", add ? "add-task" : "edit-task", null, null);
			String link = add ? "https://support.example/knowledgebase/articles/278418"
					: "https://support.example/knowledgebase/articles/278421";
			String pageTitle = getResources().getString(R.string.page_faq_title);
			OpenBrowser.navigateTo(context, link, pageTitle);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both the ok area and the orange button save.
		if (id == R.id.ok || id == R.id.doneOrange) {
			saveResult();
		}
	}

	private boolean isValidName(String name) {
		// Whitespace counts as a valid name here, so "  " shows the orange icon even though
		// saveResult ignores it after trimming.
		return name != null && name.length() > 0;
	}

	public void setAddIcon() {
		if (isValidName(inputField.getText().toString())) {
			addOrange.setVisibility(View.VISIBLE);
			addBlue.setVisibility(View.GONE);
		} else {
			addOrange.setVisibility(View.GONE);
			addBlue.setVisibility(View.VISIBLE);
		}
	}

	public void goBack() {
		// Without an add, no result is set here; edit mode sets its own result in saveResult.
		if (dirty) {
			// Data changed
			setResult(BaseFragment.RESULT_RELOAD_ADAPTER);
		}

		finish();
		// context is still null when onCreate closes early for missing extras.
		if (context != null) context.transitionBack();
	}

	private void saveResult() {

		// Blank or whitespace-only input does nothing, in either mode.
		if (inputField.getText().toString().trim().length() != 0) {

			TaskController taskController = new TaskController(context);

			// Add mode
			if (add) {
				// A null result leaves the field and position untouched.
				Task nTask = taskController.add(parentId, inputField.getText().toString(), position, true);
				if (nTask != null) {
					ChecklistLogger.event(context, "task", "added", null, null);
					// For example, a task inserted at position 3 makes the next add go to position
					// 4.
					position = nTask.getPosition() + 1;
					inputField.setText("");
					name = "";
					showToast(R.string.page_addTask_added);
					dirty = true;
				}

				// Update mode
			} else {
				// Update the database with the new name
				name = inputField.getText().toString();
				taskController.updateName(taskId, name);

				// Set the resulting intent data.
				Intent intent = getIntent();
				intent.putExtra(EXTRA_CURSOR, cursor);
				intent.putExtra(EXTRA_NAME, name);
				// Task renamed
				setResult(BaseFragment.RESULT_RELOAD_CHECKLIST_NAME, intent);
				// Close this activity
				finish();
				context.transitionBack();
			}
		}
	}

}
