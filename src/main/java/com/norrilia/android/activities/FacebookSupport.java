/*
 * Runs Facebook login for an activity and turns its result into a server sign-in. fbLogin creates
 * the callbackManager, registers the success callback and opens the login screen. The activity
 * result comes back through onActivityResult, which hands it to callbackManager and so reaches
 * onSuccess. onSuccess starts SignInWithFacebookTask, which sends the Facebook token and user id
 * through UserController in the background. On the UI thread it then calls loggedIn, or logs out
 * of Facebook and shows a failure dialog.
 */
package com.norrilia.android.activities;

import android.content.Intent;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Base for activities with Facebook login. Subclasses call fbLogin and receive loggedIn() on
 * success or an error dialog on failure.
 */
public abstract class FacebookSupport extends BaseActivity {

    /**
     * Shared by fbLogin and onActivityResult; while it is null, onActivityResult forwards nothing
     * to Facebook.
     */
    CallbackManager callbackManager;

    public abstract void loggedIn();

    protected void fbLogin(BaseActivity activity) {
        ChecklistLogger.event(this, "facebook", "clicked", activity.activityName, null);

        // Created before the login screen opens, so the result that onActivityResult receives
        // finds a manager to deliver it to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                FacebookConnection connection = new FacebookConnection();
                connection.setToken(accessToken.getToken());
                connection.setId(accessToken.getUserId());
                // The server sign-in goes to the background task rather than running inside the
                // Facebook callback.
                new SignInWithFacebookTask(connection).startTask();
            }
        });
        // The activity passed in, not this one, hosts the login screen.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to Facebook; it ignores those that are not its own.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    class SignInWithFacebookTask extends ChecklistAsyncTask<String, String, User> {
        private final FacebookConnection connection;
        /**
         * Written in doInBackground and read in onPostExecute to pick both the logged label and
         * the dialog message.
         */
        boolean notVerified = false;

        public SignInWithFacebookTask(FacebookConnection connection) {
            super();
            this.connection = connection;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If showing the dialog throws, the sign-in still goes on.
                pd = showProgressDialog(R.string.page_login_loggingIn);
            } catch (Exception e) {
            }
        }

        @Override
        protected User doInBackground(String... param) {
            User user = null;
            try {
                // A FacebookEmailNotVerified leaves user null with the flag set; a null user
                // without the flag ends as the "Unknown" failure.
                user = new UserController(FacebookSupport.this).facebookConnect(connection);
            } catch (UserController.FacebookEmailNotVerified e) {
                notVerified = true;
            }
            // Logged whether or not the connect gave a user.
            ChecklistLogger.login(FacebookSupport.this, "facebook");
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            // The dialog is dismissed before the outcome is checked, so it comes down on success
            // and on failure alike.
            if (pd != null && pd.isShowing()) {
                try {
                    pd.dismiss();
                } catch (Exception e) {
                }
                pd = null;
            }

            if (!isCancelled()) {
                if (user != null) {
                    loggedIn();
                } else {
                    ChecklistLogger.event(FacebookSupport.this, "facebook", "failed", notVerified ? "not-verified" : "Unknown", null);
                    // Clears the Facebook session, so the next fbLogin starts a fresh login.
                    LoginManager.getInstance().logOut();
                    showDialog(R.string.common_facebook_failed_title,
                            notVerified ? R.string.common_facebook_notVerified_message : R.string.common_facebook_failed_message,
                            R.string.common_ok);
                }
            }
        }
    }
}
