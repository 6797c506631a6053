package com.norrilia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;
import android.widget.EditText;

import com.norrilia.android.activities.Login;
import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.models.User;
import com.norrilia.server.ChecklistServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the replacement server runs on the port the bundled configuration names,
 * and the app runs under Robolectric from its manifest's application class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ChecklistServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new ChecklistServer().start();
        User.clearUser(RuntimeEnvironment.getApplication());
    }

    /**
     * JobIntentService keeps one enqueuer per service in a static map, holding the job scheduler of
     * the Application that first enqueued; each test has a new Application, so it starts afresh.
     */
    @Before
    public void forgetJobEnqueuers() throws Exception
    {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * The signed-in user is cached in a static that outlives the test; the next test's application
     * would store it again at its start.
     */
    @After
    public void stopServer() throws Exception
    {
        finishBackgroundTasks();
        server.stop();
        User.user = null;
    }

    /**
     * A background task that outlives its test would post its result, such as a hint on a screen of
     * that test, into the next test's main looper: the test waits for the app's task queue to run
     * dry and delivers what the tasks posted.
     */
    private static void finishBackgroundTasks() throws Exception
    {
        for (int round = 0; round < 3; round++)
        {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            try
            {
                marker.get(30, TimeUnit.SECONDS);
            }
            catch (TimeoutException stillRunning)
            {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the main looper and lets background work go on until the condition holds (10 s at most).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        waitFor(what, 10, condition);
    }

    /**
     * As waitFor(what, condition), for work that may take longer, such as a login with its full sync.
     */
    protected static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true)
        {
            ShadowLooper.idleMainLooper();
            if (condition.call())
            {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Registers the account through the app's UserController, then logs in on the Login screen;
     * returns the Main it opens.
     */
    protected static Main logInOnScreen(String email, String name) throws Exception
    {
        assertNotNull(new UserController(RuntimeEnvironment.getApplication()).register(email, "secret12", name, "US"));
        Login login = launch(Login.class, new Intent().putExtra("EMAIL", email));
        ((EditText) login.findViewById(R.id.passwordField)).setText("secret12");
        login.findViewById(R.id.login).performClick();
        return (Main) next(login);
    }

    protected static <T extends Activity> T launch(Class<T> type)
    {
        return launch(type, null);
    }

    /**
     * Waits until the activity starts another one, and launches that one as Android would.
     */
    @SuppressWarnings("unchecked")
    protected static Activity next(final Activity from) throws Exception
    {
        final Intent[] started = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }
}
