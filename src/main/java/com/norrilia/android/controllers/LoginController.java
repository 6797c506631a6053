/*
 * Validates the entered username as an email address and then the password, and on either failure
 * shows a localized dialog and reports false to the listener. When both pass, it runs LoginTask,
 * which authenticates through API, clears the bad-credentials flag, runs a full sync and adds
 * welcome templates. The task then hides its progress dialog and reports the outcome, showing any
 * stored error details on failure.
 */
package com.norrilia.android.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.norrilia.android.api.API;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

public class LoginController {
	Context context;
	LoginResultListener loginListener;
	protected API api;
	private String username;
	private String password;

	public LoginController(Context ctx, LoginResultListener loginListener) {
		this.context = ctx;
		this.loginListener = loginListener;
		api = new API(context);
	}

	public boolean isAlreadyLoggedIn() {
		return api.hasAccessToken();
	}

	/**
	 * Each validator returns either the literal "valid" or a localized error message, and that
	 * message becomes the dialog text.
	 */
	public void login(String username, String password) {
		this.username = username;
		this.password = password;

		String validateEmailResult = validateEmail(username);
		if (!"valid".equals(validateEmailResult)) {
			showDialog(context.getResources()
					.getString(R.string.page_login_failed),
					validateEmailResult, context.getResources().getString(
							R.string.common_ok));
			if (loginListener != null)
				loginListener.onLoginResponseReceived(false);
		} else {
			String validatePassResult = StringUtils.validatePassword(context,
					password);
			if (!"valid".equals(validatePassResult)) {
				showDialog(context.getResources().getString(
						R.string.page_login_failed), validatePassResult,
						context.getResources().getString(R.string.common_ok));
				if (loginListener != null)
					loginListener.onLoginResponseReceived(false);
			} else {
				ChecklistLogger.event(this.context, "login", "clicked", null, null);
				// LoginTask reads the username and password fields set at the top of this method,
				// so they must be assigned before the task starts.
				new LoginTask().startTask();
			}
		}
	}

	private String validateEmail(String email) {
		if (email == null || email.trim().length() == 0) {
			return context.getString(R.string.errors_required_email);
		} else if (!StringUtils.isValidEmail(email)) {
			return context.getString(R.string.errors_invalidEmail);
		} else {
			return "valid";
		}
	}

	private void showDialog(String title, String msg, String buttonTxt) {
		// Any exception while building or showing the dialog is ignored, so callers still go on to
		// notify the listener.
		try {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNeutralButton(buttonTxt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
		}
		catch (Exception e) {}
	}

	public interface LoginResultListener {
		void onLoginResponseReceived(boolean success);
	}

	class LoginTask extends ChecklistAsyncTask<Void, String, Boolean> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cancelable, and it is kept so that onPostExecute can
			// dismiss it.
			mProgressDialog = ProgressDialog.show(context, "",
					context.getResources().getString(
							R.string.page_login_loggingIn), true, true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// And send actual authentication request to the API
			User user = api.loginWithUsernamePassword(username, password);
			// A null user means authentication failed, and the method returns without logging or
			// syncing.
			if (user == null) {
				return false;
			} else {
				API.markBadCredentialsFlag(context, false, "login-ok");
				// Update logger last user details
				ChecklistLogger.updateUserDetails(context);
				// Log user login event
				ChecklistLogger.login(context, "checklist");
				
				// Run initial full-sync after successful login
				boolean success = SyncManager.startFullSync(context);
				
				// Login counts as failed if the initial full sync fails, even though the
				// credentials were accepted, and welcome templates are added only after a
				// successful sync.
				if (!success)
					return false;
				// Add welcome templates
				TemplateController templateController = new TemplateController(context);
				templateController.addWelcomeTemplates();

				return success;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
				try {
						mProgressDialog.dismiss();
			    } catch (Exception e) {
				    e.printStackTrace();
			    }
	            }
            }
			// If login succeeds but there is no listener, nothing else happens here.
			if (success && loginListener != null) {
				loginListener.onLoginResponseReceived(true);
			}
			else if (!success) {
				// Check if a reason was received why login failed
				String errorReason = Globals.getString("error_details", null, context);
				// With no stored error details, no dialog is shown and only the listener hears of
				// the failure.
				if (errorReason != null) {
					
					// Translate locked account error to a localized message
					if ("User account is locked".equals(errorReason)) {
						// Only this exact server text is replaced with a localized message; any
						// other reason is shown unchanged.
						errorReason = context.getResources().getString(R.string.page_login_accountLocked);
					}
					showDialog(context.getResources().getString(
						R.string.page_login_failed), errorReason,
						context.getResources().getString(R.string.common_ok));
					// Clear error details
					Globals.saveString("error", null, context);
					Globals.saveString("error_details", null, context);
				}
				
				if (loginListener != null)
					loginListener.onLoginResponseReceived(false);
			}
		}
	}

}
