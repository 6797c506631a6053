package com.norrilia.android.settings;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.JobIntentService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;
import com.norrilia.android.models.User;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;


/**
 * Set-up for the settings, widget, sharing-in and sync jobs: a clean user, a login through the
 * app's own register and Login screen, the replacement server read over HTTP, and the test standing
 * in for the system's job scheduler (the work a JobIntentService enqueued runs when the test asks).
 */
public abstract class SettingsTestBase extends AppTestBase
{
    protected Application app;

    @Before
    public void rememberApplication()
    {
        app = RuntimeEnvironment.getApplication();
    }

    protected Main login(String email) throws Exception
    {
        return logInOnScreen(email, "Ann Lee");
    }

    /**
     * Runs the pending jobs as the system would start them, and returns the services that ran.
     */
    @SuppressWarnings("unchecked")
    protected List<String> runJobs() throws Exception
    {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<String> ran = new ArrayList<>();
        for (List<JobInfo> jobs; !(jobs = scheduler.getAllPendingJobs()).isEmpty(); )
        {
            JobInfo job = jobs.get(0);
            scheduler.cancel(job.getId());
            Class<? extends JobIntentService> type = (Class<? extends JobIntentService>) Class.forName(job.getService().getClassName());
            Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(Robolectric.setupService(type), new Intent().setComponent(job.getService()));
            ran.add(type.getSimpleName());
        }
        return ran;
    }

    /**
     * Puts the device on the given network, or on a disconnected one for null; returns the network
     * it was on.
     */
    protected NetworkInfo useNetwork(NetworkInfo network)
    {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo was = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network != null ? network : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        return was;
    }

    /** Waits for the condition, running the jobs the app enqueues meanwhile. */
    protected void waitJobs(String what, Callable<Boolean> condition) throws Exception
    {
        waitFor(what, () -> { runJobs(); return condition.call(); });
    }

    /** The signed-in user's account as the server has it (users/full). */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> serverFull() throws Exception
    {
        return new ObjectMapper().readValue(http("GET", "/rest/v1/users/full", User.getInstance(app).getToken().getAccessToken()), Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> serverUser() throws Exception
    {
        return (Map<String, Object>) serverFull().get("user");
    }

    /** Sends a request to the replacement server as the holder of the token; returns the body. */
    protected static String http(String method, String path, String bearer) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642" + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null)
        {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Another person, with an account made on the server directly; returns an access token. */
    @SuppressWarnings("unchecked")
    protected static String otherAccount(String email) throws Exception
    {
        http("POST", "/private/v1/users/add?username=" + email + "&password=secret12&firstName=Bea", null);
        String reply = http("POST", "/oauth/token?client_id=android&grant_type=password&username=" + email + "&password=secret12", null);
        return (String) new ObjectMapper().readValue(reply, Map.class).get("access_token");
    }
}
