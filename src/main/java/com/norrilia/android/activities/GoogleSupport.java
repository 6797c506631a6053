/*
 * Adds Google sign-in to the activity chain above FacebookSupport. The single static
 * GoogleApiClient is built lazily, requesting id, email, profile, an offline server auth code and
 * the Tasks scope. It is connected in onStart and disconnected in onStop. clickedGoogleLogin
 * launches the sign-in intent. onActivityResult sends a successful result to SignInWithGoogleTask,
 * which exchanges the server auth code through UserController.googleConnect in the background and
 * calls loggedIn. Any failure signs out of Google and shows an error dialog.
 */
package com.norrilia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;

public abstract class GoogleSupport extends FacebookSupport {

	Context context;
	protected Boolean isPlayServices = null;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 22;
	/**
	 * Returns true only when Play services report SUCCESS. For a user-resolvable error it also
	 * shows Google's fix-up dialog under request code 22. Either way a failure returns false.
	 */
	boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The client is static, so only the first activity to reach this point builds it.
		if (mGoogleApiClient == null) {
			createGoogleApiClient(this);
		}
	}

	private static final int RC_SIGN_IN = 20;
	/**
	 * Static and shared by every activity. It is built once on the application context and tied to
	 * no activity: start and stop connect and disconnect it with each screen.
	 */
	public static GoogleApiClient mGoogleApiClient;

	/* Session management */
	public static final String G_SCOPE_TASKS = "https://www.googleapis.com/auth/tasks";
	/**
	 * The null guard makes repeated calls harmless. Passing true to requestServerAuthCode forces a
	 * code that the server can exchange for a refresh token.
	 */
	public static void createGoogleApiClient(BaseActivity context) {
		if (mGoogleApiClient == null) {
			String serverClientId = context.getString(R.string.google_server_client_id);

			// Configure sign-in to request the user's ID, email address, and basic
			// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestId()
				.requestEmail()
				.requestProfile()
				.requestServerAuthCode(serverClientId, true)
				.requestScopes(new Scope(G_SCOPE_TASKS))
				.build();

			mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		start(this);
	}

	/**
	 * Builds the client if needed and connects it only when it is not already connected.
	 */
	public static void start(BaseActivity context) {
		if (mGoogleApiClient == null) {
			createGoogleApiClient(context);
		}
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	public static void stop() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stop();
	}

	protected void clickedGoogleLogin(BaseActivity activity) {
		ChecklistLogger.event(context, "google", "clicked", activity.activityName, null);

		// The result returns through onActivityResult under RC_SIGN_IN.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes are left to the superclass call above.
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result != null && result.isSuccess()) {
				new SignInWithGoogleTask(result).execute();
			} else {
				signOut();
				showErrorDialog();
			}
		}
	}

	/**
	 * Acts only on a connected client, and the sign-out status is received and ignored.
	 */
	public static void signOut() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
				@Override
				public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
				}
			});
		}
	}

	private void showErrorDialog() {
		showDialog(R.string.common_google_failed_title, R.string.common_google_failed_message, R.string.common_ok);
	}

	class SignInWithGoogleTask extends ChecklistAsyncTask<String, String, User> {
		private final GoogleSignInResult result;
		public SignInWithGoogleTask(GoogleSignInResult result) {
			super();
			this.result = result;
		}

		/**
		 * Set when reading the account throws, so onPostExecute does not log a second "Unknown"
		 * failure for the same attempt.
		 */
		boolean loggedError = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Any exception from showing the progress dialog is swallowed, so the sign-in still
			// proceeds without one.
			try {
				pd = showProgressDialog(R.string.page_login_loggingIn);
			} catch (Exception e) {
			}
		}

		@Override
		protected User doInBackground(String... param) {
			User user = null;
			String authCode = null;
			try {
				GoogleSignInAccount acct = result.getSignInAccount();
				if (acct != null) {
					authCode = acct.getServerAuthCode();
				}
			} catch (Exception e) {
				ChecklistLogger.event(context, "google", "failed", "Exception:" + e.getMessage(), null);
				loggedError = true;
			}

			// With no account, no server code or an exception above, authCode stays null and the
			// task returns no user, which leads to the error path.
			if (authCode != null) {
				UserController controller = new UserController(context);
				user = controller.googleConnect(authCode);
				ChecklistLogger.login(context, "google");
			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
				pd = null;
			}

			// A cancelled task neither logs in nor shows an error.
			if (!isCancelled()) {
				if (user != null) {
					loggedIn();
				} else {
					if (!loggedError) {
						ChecklistLogger.event(context, "google", "failed", "Unknown", null);
					}
					signOut();
					showErrorDialog();
				}
			}
		}
	}
}
