package com.norrilia.android.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Home;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.globals.Globals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The account tests start from a clean user (the cached User and the welcome task are statics),
 * reach the replacement server over HTTP to set up and read what it holds, and read the screens.
 */
public abstract class AccountTestBase extends AppTestBase
{
    @Before
    public void cleanUser()
    {
        ChecklistApp.clearWelcomeTask();
    }

    @After
    public void forgetUser()
    {
        ChecklistApp.clearWelcomeTask();
    }

    protected static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Home as the launcher starts it, the tour already seen.
     */
    protected static Activity launcher()
    {
        Globals.saveBoolean(Globals.TOUR_SEEN, true, app());
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(Home.class, intent);
    }

    /**
     * next(), with room for a sign-in and first sync that a cold start makes slow (30 s at most).
     */
    protected static Activity opened(Activity from) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(from).peekNextStartedActivity() == null && System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return next(from);
    }

    /**
     * Sends a request to the replacement server; returns "code body".
     */
    protected static String http(String method, String path, String bearer) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642" + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null)
        {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    protected static String enc(String s) throws IOException
    {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Creates an account on the server and returns an access token for it.
     */
    protected static String account(String email, String password) throws Exception
    {
        http("POST", "/private/v1/users/add?username=" + enc(email) + "&password=" + enc(password) + "&firstName=Ann", null);
        String reply = http("POST", "/oauth/token?client_id=android&grant_type=password&username=" + enc(email)
                + "&password=" + enc(password), null);
        return new JSONObject(reply.substring(4)).getString("access_token");
    }

    protected static boolean exists(String email) throws IOException
    {
        return http("GET", "/private/v1/users/exists?username=" + enc(email), null).equals("200 true");
    }

    /**
     * The message of the last dialog shown, or null.
     */
    protected static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    /**
     * The shown view whose text is the given one, or null.
     */
    protected static View findText(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    protected static View findText(Activity activity, String text)
    {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Clicks the view as a touch on it would: the view itself, or the first ancestor that listens.
     */
    protected static void tap(View view)
    {
        while (!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
