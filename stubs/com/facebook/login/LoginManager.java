// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (Facebook login is a
// sign-in service that is not rebuilt here). A login completes at once, on the main looper, as the
// one local identity: token "facebook:facebook.user@localhost", user id "1001". The replacement
// server reads the email after the first ':' of the token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final String LOCAL_TOKEN = "facebook:facebook.user@localhost";
    private static final String LOCAL_USER_ID = "1001";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new LoginResult(new AccessToken(LOCAL_TOKEN, LOCAL_USER_ID)));
            }
        });
    }

    public void logOut() {
    }
}
