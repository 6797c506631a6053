/*
 * Routes a launch to the tour, straight to the dashboard, or to an email-first sign-in form.
 * onCreate checks these in order: an unseen tour for the en, nl, ru or pt language, then an
 * existing login, then a recent skip. Only if none applies does it inflate the form. A valid email
 * enables Next, which runs CheckAccountTaskAsync off the main thread and then opens Login or
 * Register with the email attached. onCreate and nextStep share the SKIPPED and SKIPPED_TIMES
 * preferences, which limit how many launches a skip bypasses.
 */
package com.norrilia.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.api.commands.user.Exists;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.CopyPasteActionMode;
import com.norrilia.android.utils.StringUtils;

public class Home extends GoogleSupport implements View.OnClickListener, LoginController.LoginResultListener {

	/**
	 * Intent extra key that gotoLogin and gotoRegister use to pass the checked email on.
	 */
	public static final String EMAIL_PARAMETER = "EMAIL";
	public static final String PASSWORD_PARAMETER = "PASSWORD";
	public static final String EMAIL_CONFIRM_PARAMETER = "EMAIL_CONFIRM";
	private final String VALID = "valid";
	public static final String USER_EMAIL = "USER_EMAIL";
	Home context;
	EditText emailField;
	Button buttonNext;
	TextView skip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controller is built before any branch because both the logged-in check and the login
		// callbacks use it.
		context = this;
		loginController = new LoginController(context, context);
		// The tour opens only for the four listed languages; other languages fall through to the
		// login checks even when tour_seen is false. Returning right after finish keeps onCreate
		// from inflating a layout on a closing activity.
		boolean tourSeen = Globals.getBoolean("tour_seen", false, context);
		if (!tourSeen) {
			String lang = User.getUserLanguage(context);
			if (StringUtils.equals("en", lang) || StringUtils.equals("nl", lang) || StringUtils.equals("ru", lang)
					|| StringUtils.equals("pt", lang)) {
				Intent intent = new Intent(this, Tour.class);
				startActivity(intent);
				this.finish();
				return;
			}
		}

		// A stored LAST_PAGE of 0 or more is copied to GOTO_PAGE; the default -1 means none was
		// stored, and GOTO_PAGE is then left as it was.
		long lastPage = Globals.getLong("LAST_PAGE", -1, context);
		if (lastPage >= 0) {
			Globals.saveLong("GOTO_PAGE", lastPage, context);
		}

		// auto login if user is logged in
		if (loginController.isAlreadyLoggedIn()) {
			openDashboard();
		} else {

			// also go to dashboard when user skipped login
			boolean skipped = Globals.getBoolean("SKIPPED", false, context);
			int skippedTimes = Globals.getInteger("SKIPPED_TIMES", 0, context);

			// Starting from 0, SKIPPED_TIMES becomes 1, 2 and 3 on the next three launches, and
			// each of those opens the dashboard. At 3 the form is shown, and because the counter
			// is not reset here, the form keeps appearing until nextStep writes 0 again.
			if (skipped && skippedTimes < 3) {
				skippedTimes++;
				Globals.saveInteger("SKIPPED_TIMES", skippedTimes, context);
				openDashboard();
			} else {
				setContentView(R.layout.activity_home);

				Button gButton = (Button) findViewById(R.id.gLogin);
				// Without Play Services the Google button is hidden and gets no listener, so
				// onClick never sees gLogin in that case.
				if (!checkPlayServices()) {
					gButton.setVisibility(View.GONE);
				} else {
					gButton.setOnClickListener(context);
				}

				Button fbLogin = (Button) findViewById(R.id.fbLogin);
				fbLogin.setOnClickListener(context);

				buttonNext = (Button) findViewById(R.id.nextButton);
				buttonNext.setOnClickListener(context);
				buttonNext.setVisibility(View.VISIBLE);
				// Next starts disabled; only the text watcher below turns it on, once the field
				// holds a valid email.
				disableNextButton();

				TextView skip = (TextView) findViewById(R.id.skip);
				skip.setOnClickListener(context);

				emailField = (EditText) findViewById(R.id.emailField);
				emailField.setVisibility(View.VISIBLE);
				emailField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
				emailField.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Blank or whitespace-only text, and anything StringUtils.isValidEmail
						// rejects, keep Next disabled.
						String email = emailField.getText().toString();
						if (email == null || email.trim().length() == 0) {
							disableNextButton();
						} else {
							if (StringUtils.isValidEmail(email)) {
								enableNextButton();
							} else {
								disableNextButton();
							}
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The keyboard's Next action runs the same path as the button; returning
						// false leaves the default editor handling in place.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							nextButton();
						}
						return false;
					}
				});

				// prefill email passed in the intent
				String email = this.getIntent().getStringExtra(USER_EMAIL);
				// setText fires the watcher registered above, so a valid prefilled email enables
				// Next at once; the watcher must be added first for that.
				if (email != null) {
					emailField.setText(email);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void disableNextButton() {
		buttonNext.setEnabled(false);
		buttonNext.setBackgroundColor(this.getResources().getColor(R.color.text_color_light_gray));
	}

	@SuppressWarnings("deprecation")
	private void enableNextButton() {
		buttonNext.setEnabled(true);
		buttonNext.setBackgroundColor(getColorFilter(R.attr.colorAccent));
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.nextButton) {
			nextButton();
		} else if (id == R.id.fbLogin) {
			fbLogin(this);
		} else if (id == R.id.gLogin) {
			clickedGoogleLogin(this);
		} else if (id == R.id.skip) {
			// show message to user is he sure
			ChecklistLogger.event(context, "home", "skip-clicked", null, null);
			// The positive button continues without login and adds the welcome templates; the
			// negative one only logs and closes, leaving the user on this form.
			new android.support.v7.app.AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.page_home_skip_warning_title)).setMessage(
					getResources().getString(R.string.page_home_skip_warning_message)).setPositiveButton(
					getResources().getString(R.string.page_requestFeedback_btn_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// continue without login
							ChecklistLogger.event(context, "home", "skip-later", null, null);
							// add welcome templates
							ChecklistApp.addWelcomeTemplates(context, context);
							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(R.string.common_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// cancel
							ChecklistLogger.event(context, "home", "skip-register", null, null);
							dialog.dismiss();
						}
					}).create().show();

		}
	}

	private void nextButton() {
		ChecklistLogger.event(context, "home", "next", null, null);

		String email = emailField.getText().toString();
		if (StringUtils.isValidEmail(email)) {
			// The keyboard action can reach here while Next is disabled, so the email is checked
			// again; an invalid one starts nothing.
			new CheckAccountTaskAsync(email).startTask();
		}
	}

	public class CheckAccountTaskAsync extends ChecklistAsyncTask<Void, String, String> {

		String email = null;

		public CheckAccountTaskAsync(String email) {
			this.email = email;
		}

		@Override
		protected String doInBackground(Void... param) {
			Exists cmd = new Exists(this.email);
			boolean success = false;
			try {
				success = cmd.execute(context);
			} catch (Exception e) {
			}

			// Any failure or exception leaves success false. The task then returns null, so
			// onPostExecute tells the user and they stay on this screen.
			return success ? cmd.getResult() : null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// The answer is compared as text: exactly "true" opens Login, any other non-null
				// answer such as "false" opens Register, and null shows the no-connection toast.
				if ("true".equals(result)) {
					gotoLogin(this.email);
				} else {
					gotoRegister(this.email);
				}
			} else {
				showToast(R.string.errors_noConnection);
			}
		}
	}

	private void gotoRegister(String email) {
		Intent i = new Intent(this, Register.class);
		i.putExtra(EMAIL_PARAMETER, email);
		// Finishing Home removes it from the back stack, so pressing Back on Login or Register
		// does not return to this form.
		finish();
		startActivity(i);
		transitionInto();
	}

	private void gotoLogin(String email) {
		Intent i = new Intent(this, Login.class);
		i.putExtra(EMAIL_PARAMETER, email);
		finish();
		startActivity(i);
		transitionInto();
	}

	@Override
	public void loggedIn() {
		openDashboard();
	}

	/**
	 * Records a skip and resets the counter to 0, so the next three launches open the dashboard
	 * directly.
	 */
	public void nextStep() {
		Globals.saveBoolean("SKIPPED", true, context);
		Globals.saveInteger("SKIPPED_TIMES", 0, context);
		openDashboard();
	}

	@Override
	public void onLoginResponseReceived(boolean loggedIn) {
		if (loggedIn) {
			openDashboard();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

}
