package com.norrilia.android.sharing;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilia.android.AppTestBase;
import com.norrilia.android.activities.Main;
import com.norrilia.android.api.API;
import com.norrilia.android.api.commands.user.Add;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Two people on the replacement server, Ann and Bea, made with the app's own user.Add command. The
 * device signs in as one of them the way Login does (token, then a full sync); signing in as the
 * other first signs out, so the other person's view is what a full sync gives her. Queued commands
 * go out with a latest sync, as SyncLatestService runs it.
 */
public abstract class SharingTestBase extends AppTestBase
{
    static final String PASSWORD = "secret123";
    static final String ANN = "ann@example.com";
    static final String BEA = "bea@example.com";

    protected Context app;

    @Before
    public void twoAccounts() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        assertTrue(new Add(ANN, PASSWORD, "Ann", "Able", "US", "UTC", "en").execute(app));
        assertTrue(new Add(BEA, PASSWORD, "Bea", "Best", "US", "UTC", "en").execute(app));
    }

    protected void signIn(String email)
    {
        if (User.isHasAccount(app))
        {
            new UserController(app).logout();
        }
        assertNotNull(new API(app).loginWithUsernamePassword(email, PASSWORD));
        assertTrue(SyncManager.startFullSync(app));
    }

    protected void sync()
    {
        assertTrue(new SyncManager(app).runSyncLatest());
    }

    protected static Intent dashboard()
    {
        return new Intent().putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_DASHBOARD);
    }

    /** Names of the device's top-level checklists. */
    protected List<String> checklists()
    {
        List<String> names = new ArrayList<>();
        for (Task task : new TaskController(app).getTasksList(0).getSubTasks())
        {
            names.add(task.getName());
        }
        return names;
    }

    protected static void clickDialog(int button)
    {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown row (a direct child of the list) that holds a text view showing the text. */
    protected static View row(final ViewGroup list, final String text) throws Exception
    {
        final View[] found = new View[1];
        waitFor("a row showing " + text, () ->
        {
            layout(list);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++)
            {
                found[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lays the list out again, as the next frame would after its adapter changed. */
    protected static ViewGroup layout(ViewGroup list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    protected static boolean shows(View view, String text)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            return text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }
}
