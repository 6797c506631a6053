/*
 * Sends the app's analytics and crash reports to Google Analytics, Firebase Analytics, Crashlytics
 * (started through Fabric), Answers and the Facebook app-events logger through static methods.
 * onAppCreate must run first: it creates the shared Tracker and FirebaseAnalytics instances,
 * starts Crashlytics and Facebook, and calls updateUserDetails. That call tags Crashlytics and
 * Firebase with the logged-in account, or clears the tags, and sets accountId, which onStart later
 * copies onto the tracker. event is the common path for onStart, screen, login and registered: it
 * always writes to logcat, but it sends to Google Analytics and Firebase only when
 * AppConfig.isDebug() is false.
 */
package com.norrilia.android.log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.activities.Tour;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class ChecklistLogger {

    /**
     * Null until onAppCreate runs; event and screen skip Google Analytics while it is null.
     */
    private static Tracker mTracker = null;
    /**
     * Set by onAppCreate. onStart and screen call it without a null check, so before that call
     * their Firebase step throws. The exception is caught, and the rest of that method, including
     * its event call, does not run.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Null before updateUserDetails has run, "none" when nobody is logged in, otherwise the
     * token's account id.
     */
    private static String accountId;

    public static void onAppCreate(Application context) {
        // Repeated calls keep the first tracker and Firebase instance, but Fabric, Facebook and
        // updateUserDetails run again on each call.
        if (mTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            int trackerResId = R.xml.analytics;
            mTracker = ga.newTracker(trackerResId);
        }

        // Crashlytics is started here, before updateUserDetails sets its user fields.
        Fabric.with(context, new Crashlytics());
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        AppEventsLogger.activateApp(context);

        updateUserDetails(context);
    }

    public static void updateUserDetails(Context context) {
        User user = null;

        // If the user cannot be loaded, user stays null and both blocks below treat the session as
        // logged out.
        try {
            user = User.getInstance(context);
        } catch (Exception e) {
            Log.e("ChecklistLogger.setUser", "Could not get user:"
                    + user + ":" + e.getMessage());
        }
        boolean loggedIn = false;
        // Crashlytics and Firebase are updated in separate try blocks, so a failure in one still
        // lets the other be updated.
        try {

            if (user != null) {
                Token token = user.getToken();
                if (token != null) {
                    String username = token.getUsername();
                    if (!StringUtils.isEmpty(username)) {
                        loggedIn = true;

                        accountId = token.getAccountId();
                        Crashlytics.setUserIdentifier(accountId);

                        // The display name is the first and last name contacts joined with ":".
                        Crashlytics.setUserName(user.getContact("firstName") + ":" + user.getContact("lastName"));

                        Crashlytics.setUserEmail(username);
                    }
                }
            }

            Crashlytics.setBool("debug", AppConfig.isDebug());
            // Logged-out state: the Crashlytics identity is cleared and accountId becomes "none",
            // which onStart then attaches to hits.
            if (!loggedIn) {
                Crashlytics.setUserName("Not Logged In");
                Crashlytics.setUserIdentifier(null);
                Crashlytics.setUserEmail(null);
                accountId = "none";
            }

        } catch (Exception e) {
            Log.e("ChecklistLogger.setUser", "Could not log:"
                    + user + ":" + e.getMessage());
        }

        // loggedIn is recomputed for Firebase, which reuses the accountId set above. This block
        // must therefore stay after the Crashlytics block.
        loggedIn = false;
        try {

            if (user != null) {
                Token token = user.getToken();
                if (token != null) {
                    String username = token.getUsername();
                    if (!StringUtils.isEmpty(username)) {
                        loggedIn = true;
                        mFirebaseAnalytics.setUserProperty("username", username);
                        mFirebaseAnalytics.setUserProperty("accountId", accountId);
                        mFirebaseAnalytics.setUserProperty("debug", AppConfig.isDebug() ? "true" : "false");
                        mFirebaseAnalytics.setUserId(accountId);
                    }
                }
            }

            if (!loggedIn) {
                mFirebaseAnalytics.setUserProperty("username", null);
                mFirebaseAnalytics.setUserProperty("accountId", null);
                mFirebaseAnalytics.setUserProperty("debug", AppConfig.isDebug() ? "true" : "false");
                mFirebaseAnalytics.setUserId(null);
            }

        } catch (Exception e) {
            Log.e("ChecklistLogger.setUser", "Firebase. Could not log:"
                    + user + ":" + e.getMessage());
        }
    }


    public static void onStart(Activity activity) {
        try {
            // "none" also passes this check, so a logged-out session's hits carry uid "none". Only
            // a null accountId leaves the tracker untouched.
            if (mTracker!=null && accountId!=null) {
                mTracker.set("&uid", accountId);
                mTracker.set("account", accountId);
            }
            // The screen name is the BaseActivity's activityName, "Tour" for the tour, and empty
            // for any other activity.
            String activityName = "";
            if (activity instanceof BaseActivity) {
                BaseActivity act = (BaseActivity) activity;
                activityName = act.activityName;
            } else if (activity instanceof Tour){
                activityName = "Tour";
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, activityName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

            event(activity, "view", activityName, null, null);
        } catch (Exception e) {
            Log.e("ChecklistLogger.onStart", "Could not log:" + e.getMessage());
        }
    }

    /**
     * The Google Analytics screen view and the Firebase VIEW_ITEM event are sent even in debug
     * builds. Only the trailing event call is limited to non-debug builds.
     */
    public static void screen(Context context, String screenName) {


        try {
            if (mTracker!=null) {
                mTracker.setScreenName(screenName);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

            event(context, "view", screenName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when AppConfig.isDebug() is false. It writes a combined tag:text line, then the
     * text at the matching logcat priority, then to the Crashlytics log. Levels other than the
     * five named ones are logged as errors.
     */
    public static void log(int level, String tag, String text) {
        try {
            if (!AppConfig.isDebug()) {
                Log.d("ChecklistLogger.log", tag + ":" + text);
                switch (level) {
                    case Log.VERBOSE:
                        Log.v(tag, text);
                        break;
                    case Log.DEBUG:
                        Log.d(tag, text);
                        break;
                    case Log.INFO:
                        Log.i(tag, text);
                        break;
                    case Log.WARN:
                        Log.w(tag, text);
                        break;
                    case Log.ERROR:
                        Log.e(tag, text);
                        break;
                    default:
                        Log.e(tag, text);
                }

                Crashlytics.log(level, tag, text);
            }
        } catch (Exception e) {
            Log.e("ChecklistLogger.log", "Could not log:"
                    + level + ":" + tag + ":" + text + ":" + e.getMessage());
        }
    }

    public static void event(Context context, String category, String action,
                             String label, Long value) {

        // Every event reaches logcat, debug or not. Null fields print as "null".
        Log.d("ChecklistLogger.log", category + ":" + action + ":" + label + ":" + value);
        if (!AppConfig.isDebug()) {
            try {
                if (mTracker != null) {
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

                    // Only non-null fields are set on the hit, so optional label and value can be
                    // passed as null.
                    if (category!=null) {
                        builder.setCategory(category);
                    }
                    if (action!=null) {
                        builder.setAction(action);
                    }
                    if (label!=null) {
                        builder.setLabel(label);
                    }

                    if (value != null) {
                        builder.setValue(value);
                    }

                    mTracker.send(builder.build());
                }

            } catch (Exception e) {
                Log.e("ChecklistLogger.event",
                        "Analytics. Could not log:" + category + ":" + action
                                + ":" + label + ":" + value + ":" + e.getMessage());
            }

            // Firebase has its own try block, so a Google Analytics failure does not stop it.
            try {
                if (mFirebaseAnalytics != null) {

                    Bundle bundle = new Bundle();

                    if (category!=null) {
                        bundle.putString("category", category);
                    }
                    if (action!=null) {
                        bundle.putString("action", action);
                    }
                    if (label!=null) {
                        bundle.putString("label", label);
                    }

                    if (value != null) {
                        bundle.putLong("value", value);
                    }

                    // The Firebase event is named after category. Example: event(ctx, "help",
                    // "smartlist", null, null) sends a Google Analytics hit with category help and
                    // action smartlist, and a Firebase event named "help" with the bundle
                    // {category: help, action: smartlist}.
                    mFirebaseAnalytics.logEvent(category, bundle);
                }

            } catch (Exception e) {
                Log.e("ChecklistLogger.event",
                        "Firebase. Could not log:" + category + ":" + action
                                + ":" + label + ":" + value + ":" + e.getMessage());
            }

        }
    }

    /**
     * With a non-empty message, e must not be null. The message then wraps e so the report carries
     * both messages.
     */
    public static void exception(String message, Exception e) {


        // The message doubles as the logcat tag. The body is e's message, or the message again
        // when e has none. An empty message writes nothing to logcat.
        if (!StringUtils.isEmpty(message)) {
            if (StringUtils.isEmpty(e.getMessage())) {
                Log.e(message, message);
            } else {
                Log.e(message, e.getMessage());
            }
        }
        // Crashlytics gets the report only in non-debug builds. An empty message sends e as is;
        // otherwise a wrapper carries both messages.
        try {
            if (!AppConfig.isDebug()) {
                if (StringUtils.isEmpty(message))
                    Crashlytics.logException(e);
                else
                    Crashlytics.logException(new Exception(message, e));
            }

        } catch (Exception loggingException) {
            // Crashlytics may not be initialised yet; retry after initialising it
            Context context = ChecklistApp.getAppContext();
            if (context != null) {
                try {
                    Fabric.with(context, new Crashlytics());

                    if (StringUtils.isEmpty(message))
                        Crashlytics.logException(e);
                    else
                        Crashlytics.logException(new Exception(message, e));

                } catch (Exception e1) {

                }
            } else {
                // With no application context, Crashlytics cannot be started, so e's stack trace
                // and the logging failure go to logcat instead.
                e.printStackTrace();
                Log.e("ChecklistLogger", loggingException.toString());
            }
        }
    }

    /**
     * Creates an exception whose stack trace starts here and includes the caller, so Crashlytics
     * can show where the message came from. A non-empty message is then wrapped once more by the
     * two-argument method.
     */
    public static void exception(String message) {
        exception(message, new Exception(message));
    }

    /**
     * e must be non-null. When e has no message, the message is empty, so nothing goes to logcat
     * and Crashlytics receives e unwrapped.
     */
    public static void exception(Exception e) {
        exception(e.getMessage(), e);
    }

    /**
     * log adds the crumb to logcat and the Crashlytics log only outside debug, under the tag
     * "CRUMB:". The direct Crashlytics.log call runs in every build, so outside debug the crumb
     * reaches Crashlytics twice.
     */
    public static void crumb(Context context, String msg) {
        log(Log.INFO, "CRUMB:", msg);
        Crashlytics.log(msg);
    }

    /**
     * Reports a successful login with the given service.
     */
    public static void login(Context context, String service) {
        // The service name goes to three places: the event label, the Answers login method, and
        // the Facebook fb_registration_method parameter. Only the event call depends on the debug
        // flag.
        event(context, "login", "logged-in", service, null);
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod(service)
                .putSuccess(true));

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putString("fb_registration_method", service);
        logger.logEvent("login", parameters);
    }

    /**
     * Reports a successful registration with the given service.
     */
    public static void registered(Context context, String service) {
        // Unlike login, this sends nothing to the Facebook logger.
        event(context, "register", "registered", service, null);
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod(service)
                .putSuccess(true));

    }
}
