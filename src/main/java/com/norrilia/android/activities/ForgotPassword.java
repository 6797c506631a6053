/*
 * Lets the user ask for a password reset by email. The email field can be pre-filled from the
 * "email" intent extra. Tapping the button checks the address locally with validEmail: an invalid
 * one shows an alert, and a valid one starts ResetPasswordTask. That task calls
 * UserController.resetPassword off the main thread behind a progress dialog. On a true result it
 * shows a success dialog whose OK button closes the screen.
 */
package com.norrilia.android.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.utils.CopyPasteActionMode;
import com.norrilia.android.utils.StringUtils;

public class ForgotPassword extends BaseActivity implements View.OnClickListener {
	ForgotPassword context;

	Toolbar toolbar;
	EditText emailField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		getSupportActionBar().setTitle(R.string.page_forgotPassword_title);

		emailField = (EditText) findViewById(R.id.emailField);
		emailField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
		emailField.setTextColor(Color.GRAY);
		emailField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
		// The extra is read as a Serializable and cast to String. A null or empty value leaves the
		// field blank.
		String passEmail = (String) getIntent().getSerializableExtra("email");
		if (!StringUtils.isEmpty(passEmail)) {
			emailField.setText(passEmail);
		}

		Button reset = (Button) findViewById(R.id.resetPassword);
		reset.setOnClickListener(context);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
        if (viewId == R.id.resetPassword) {
			final String email = emailField.getText().toString();
			if (validEmail(email)) {
				new ResetPasswordTask().execute(email);
			} else {
				new AlertDialog.Builder(context)
					.setMessage(getResources().getString(R.string.errors_invalidEmail))
					.setNeutralButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
			}
        }
	}

	public boolean validEmail(String email) {
		boolean valid = false;
		if (email.trim().length() == 0 || email.indexOf("@") == -1 || email.indexOf(' ') != -1) {
			//invalid
		} else {
			String[] emailParts = email.split("@");
			if (emailParts.length >= 2 && emailParts[1].indexOf(".") != -1) {
				if (emailParts.length >= 2)
					valid = true;
			}
		}
		return valid;
	}

	public void goBack() {
		finish();
		transitionBack();
	}

	/**
	 * Takes the email as its only parameter. The progress dialog stored in pd by onPreExecute is
	 * dismissed and cleared in onPostExecute before the result is used.
	 */
	class ResetPasswordTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = showProgressDialog(R.string.page_forgotPassword_requesting);
		}

		@Override
		protected Boolean doInBackground(String... param) {
			String email = param[0];

			UserController controller = new UserController(context);
			Boolean reset = controller.resetPassword(email);

			return reset;
		}

		@Override
		protected void onPostExecute(Boolean reset) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}

			// A false result closes the progress dialog and shows nothing more, and a cancelled
			// task shows nothing at all.
			if (!isCancelled()) {
				if (reset) {
					showSuccessDialog();
				}
			}
		}
	}

	private void showSuccessDialog() {
		// Skips the dialog when the activity is already finishing, since it would have no live
		// window to attach to.
		if (!isFinishing()) {
			new AlertDialog.Builder(context)
				.setMessage(getResources().getString(R.string.page_forgotPassword_success))
				.setNeutralButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goBack();
					}
				})
				.create()
				.show();
		}
	}
}
