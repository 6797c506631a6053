/*
 * Drives each account job through the real screens against the local server. A test types into
 * fields, clicks views and follows the activity each screen starts, waiting wherever the app works
 * in the background. Results are checked in several places: on the screen reached, in dialogs and
 * toasts, and in the stored user and settings. They are also checked in the local checklists and,
 * through HTTP calls made with the user's token, on the server. The helpers at the top hold the
 * shared steps, such as the email step on Home and a Facebook sign-in, so each test starts from
 * the launcher.
 */
package com.norrilia.android.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.ForgotPassword;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Login;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Register;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.activities.Tour;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.server.ChecklistServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs (the tour, the email step, register, log in, a forgotten password, use without an
 * account, Google and Facebook sign-in, the token refresh and log out), each run as a user runs it
 * from the launcher.
 */
public class AccountJobsTest extends AccountTestBase
{
    /**
     * The checklist name expected among the local checklists once an account is registered, or
     * once the app is used without one.
     */
    private static final String TUTORIAL = "Getting started";

    /**
     * Types the email on Home and presses Next; returns the screen Home opens.
     */
    private static Activity emailStep(String email) throws Exception
    {
        Activity home = launcher();
        ((EditText) home.findViewById(R.id.emailField)).setText(email);
        home.findViewById(R.id.nextButton).performClick();
        return next(home);
    }

    /**
     * Clicks a button on the dialog shown last, then runs the main looper so that what the click
     * posts, such as starting or finishing a screen, has happened before the next check. button1
     * is the positive button and button3 the neutral one.
     */
    private static void clickDialog(int button)
    {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Activity facebookLogin() throws Exception
    {
        // Nothing else is asked of the user: tapping the Facebook button on Home is enough to
        // reach Main, which the assert requires.
        Activity home = launcher();
        home.findViewById(R.id.fbLogin).performClick();
        Activity main = opened(home);
        assertTrue(main instanceof Main);
        return main;
    }

    private static List<String> localChecklists()
    {
        return new TaskDAO().getChecklistNames();
    }

    @Test
    public void firstStartShowsTheTourOnce() throws Exception
    {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // On a first start Home finishes at once and opens the tour, and Skip returns to Home.
        Activity home = launch(Home.class, launcher);
        assertTrue(home.isFinishing());
        Activity tour = next(home);
        assertTrue(tour instanceof Tour);
        tour.findViewById(R.id.skip).performClick();
        assertTrue(next(tour) instanceof Home);

        // Walking the tour with Next up to Done also returns to Home, and logs the tour's view
        // event under the ChecklistLogger tag.
        tour = launch(Tour.class);
        for (int i = 0; i < 6; i++)
        {
            tour.findViewById(R.id.next).performClick();
        }
        tour.findViewById(R.id.done).performClick();
        assertTrue(next(tour) instanceof Home);
        assertTrue(ShadowLog.getLogsForTag("ChecklistLogger.log").stream().anyMatch(l -> l.msg.equals("view:Tour checklist:null:null")));

        // Once the tour has been seen, Home started from the launcher stays open and offers the
        // email field.
        home = launch(Home.class, launcher);
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.emailField).isShown());
    }

    @Test
    public void emailStepOpensLoginOrRegister() throws Exception
    {
        account("known@example.com", "secret1");
        Activity home = launcher();
        EditText email = (EditText) home.findViewById(R.id.emailField);
        View nextButton = home.findViewById(R.id.nextButton);
        // A domain without a dot keeps Next disabled, and the full address enables it.
        email.setText("known@example");
        assertFalse(nextButton.isEnabled());
        email.setText("known@example.com");
        assertTrue(nextButton.isEnabled());
        // The address has an account, so Next opens Login with the email passed on under
        // Home.EMAIL_PARAMETER.
        nextButton.performClick();
        Activity login = next(home);
        assertTrue(login instanceof Login);
        assertEquals("known@example.com", login.getIntent().getStringExtra(Home.EMAIL_PARAMETER));

        // An address with no account opens Register instead.
        assertTrue(emailStep("new@example.com") instanceof Register);

        // With the server out of reach, Next says so.
        server.stop();
        // A new Home is launched after the server has stopped, and the toast is awaited rather
        // than read at once.
        Activity offline = launcher();
        ((EditText) offline.findViewById(R.id.emailField)).setText("new@example.com");
        offline.findViewById(R.id.nextButton).performClick();
        waitFor("the message", () -> app().getString(R.string.errors_noConnection).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerCreatesTheAccountAndOpensLogin() throws Exception
    {
        Activity register = emailStep("new.user@example.com");
        View button = register.findViewById(R.id.register);
        ((EditText) register.findViewById(R.id.passwordField)).setText("secret1");
        // A password alone leaves Register disabled; it takes the name as well.
        assertFalse(button.isEnabled());
        ((EditText) register.findViewById(R.id.nameField)).setText("New User");
        assertTrue(button.isEnabled());
        button.performClick();
        // Register hands the password on, so Login opens filled in and ready, showing the success
        // dialog. Meanwhile the server has the account and the tutorial checklist is stored
        // locally.
        Activity login = opened(register);
        assertTrue(login instanceof Login);
        assertEquals("secret1", ((EditText) login.findViewById(R.id.passwordField)).getText().toString());
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertEquals(app().getString(R.string.page_register_success), dialogMessage());
        assertTrue(exists("new.user@example.com"));
        assertTrue(localChecklists().toString(), localChecklists().contains(TUTORIAL));

        // Registering the same address again, even with another name and password, shows the
        // exists dialog and keeps the screen open.
        final Activity again = launch(Register.class,
                new Intent(app(), Register.class).putExtra(Home.EMAIL_PARAMETER, "new.user@example.com"));
        ((EditText) again.findViewById(R.id.nameField)).setText("Other User");
        ((EditText) again.findViewById(R.id.passwordField)).setText("secret2");
        again.findViewById(R.id.register).performClick();
        waitFor("the exists dialog", () -> app().getString(R.string.page_register_exists).equals(dialogMessage()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void logInSyncsTheUsersChecklists() throws Exception
    {
        String token = account("ann@example.com", "secret1");
        // The checklist is added on the server with the account's token before the app logs in, so
        // it can reach the dashboard only through the login's sync.
        http("POST", "/rest/v1/tasks/add?name=Groceries", token);
        final Activity login = emailStep("ann@example.com");
        EditText password = (EditText) login.findViewById(R.id.passwordField);
        password.setText("wrong-password");
        login.findViewById(R.id.login).performClick();
        // While the login request runs, a spinner-style progress dialog is shown. A wrong password
        // then shows the server's message and keeps Login open.
        assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getProgressStyle());
        waitFor("the server's error", () -> "Bad credentials".equals(dialogMessage()));
        assertFalse(login.isFinishing());

        password.setText("secret1");
        login.findViewById(R.id.login).performClick();
        final Activity main = opened(login);
        assertTrue(main instanceof Main);
        waitFor("the server's checklist on the dashboard", () -> findText(main, "Groceries") != null);
    }

    @Test
    public void forgotPasswordSendsTheReset() throws Exception
    {
        account("ann@example.com", "secret1");
        Activity login = emailStep("ann@example.com");
        // Forgotten opens ForgotPassword with the email already filled in.
        login.findViewById(R.id.forgotten).performClick();
        final Activity forgot = next(login);
        assertTrue(forgot instanceof ForgotPassword);
        EditText email = (EditText) forgot.findViewById(R.id.emailField);
        assertEquals("ann@example.com", email.getText().toString());

        email.setText("ann@example");
        forgot.findViewById(R.id.resetPassword).performClick();
        // An invalid address shows its error dialog at once, so the message is read without
        // waiting.
        assertEquals(app().getString(R.string.errors_invalidEmail), dialogMessage());

        email.setText("ann@example.com");
        forgot.findViewById(R.id.resetPassword).performClick();
        // A valid address waits for the server's confirmation, and the dialog's neutral button
        // closes the screen.
        waitFor("the confirmation", () -> app().getString(R.string.page_forgotPassword_success).equals(dialogMessage()));
        clickDialog(android.R.id.button3);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void useWithoutAnAccount() throws Exception
    {
        Activity home = launcher();
        // Skip asks for confirmation. The positive button opens Main with the welcome templates
        // stored locally, the tutorial and a grocery list among them.
        home.findViewById(R.id.skip).performClick();
        clickDialog(android.R.id.button1);
        assertTrue(opened(home) instanceof Main);
        // The welcome templates' dialog, the first with progress, shows how far they are.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(((ProgressBar) progress.findViewById(android.R.id.progress)).isIndeterminate());
        assertTrue(localChecklists().toString(), localChecklists().contains(TUTORIAL));
        assertTrue(localChecklists().toString(), localChecklists().contains("Weekly groceries"));

        // The next three starts go straight to the dashboard, the fourth shows Home again.
        for (int i = 0; i < 3; i++)
        {
            home = launcher();
            assertTrue(home.isFinishing());
            assertEquals(Main.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(launcher().findViewById(R.id.emailField).isShown());
    }

    @Test
    public void googleAndFacebookSignIn() throws Exception
    {
        Activity home = launcher();
        home.findViewById(R.id.gLogin).performClick();
        // Home starts the Google sign-in activity, and receiveResult delivers RESULT_OK with an
        // empty Intent back to Home. Home then opens Main, with an account on the server and an
        // access token stored.
        Intent signIn = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(opened(home) instanceof Main);
        assertTrue(exists("google.user@localhost"));
        assertTrue(new API(app()).hasAccessToken());

        // Both calls clear what the Google sign-in stored, so the Facebook sign-in starts on a
        // device with no user.
        Globals.clearAll(app());
        User.clearUser(app());
        facebookLogin();
        assertTrue(exists("facebook.user@localhost"));
        assertTrue(new API(app()).hasAccessToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndARefusedRefreshLeadsHome() throws Exception
    {
        // After a Facebook sign-in the stored token is made expired. A refresh from the dashboard
        // renews it, so the sync succeeds with a new access token that is not expired.
        final Activity main = facebookLogin();
        final String old = expireToken();
        // The refresh view is looked up only once it exists on the dashboard.
        waitFor("the dashboard's home row", () -> main.findViewById(R.id.menu_refresh) != null);
        main.findViewById(R.id.menu_refresh).performClick();
        waitFor("the sync", () -> app().getString(R.string.common_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(old.equals(User.getInstance(app()).getToken().getAccessToken()));
        assertFalse(User.getInstance(app()).getToken().isExpired());

        // A new server knows no refresh token.
        server.stop();
        // This server does not know the stored refresh token, so renewing the expired token fails
        // and the dashboard shows the logged-out row. Tapping that row opens Home with the email
        // field.
        server = new ChecklistServer().start();
        expireToken();
        main.findViewById(R.id.menu_refresh).performClick();
        final String expired = app().getString(R.string.common_loggedOut_title);
        waitFor("the login-expired row", () -> findText(main, expired) != null);
        tap(findText(main, expired));
        Activity home = next(main);
        assertTrue(home instanceof Home);
        assertTrue(home.findViewById(R.id.emailField).isShown());
    }

    private static String expireToken()
    {
        // Sets the expiry one millisecond in the past and stores the token, then returns the
        // access token as it was before any refresh.
        Token token = User.getInstance(app()).getToken();
        token.setExpires(System.currentTimeMillis() - 1);
        User.setToken(app(), token);
        return token.getAccessToken();
    }

    @Test
    public void logOutClearsTheDeviceAndShowsHome() throws Exception
    {
        final Activity main = facebookLogin();
        // The sign-in stores the subscriber id. A PUT to the delivery endpoint with the user's
        // token returns 200 now and 404 after log out, so the server has dropped the subscriber
        // too.
        String subscriber = Globals.getString(Globals.SUBSCRIBER_ID, null, app());
        String token = User.getInstance(app()).getToken().getAccessToken();
        assertNotNull(subscriber);
        String delivery = "/rest/v1/users/delivery?subscriberId=" + enc(subscriber);
        assertEquals("200", http("PUT", delivery, token).substring(0, 3));

        // The settings row is the dashboard's last. Scrolling there first lets the RecyclerView
        // bind it, since rows off screen have no views for findText to reach.
        RecyclerView dashboard = (RecyclerView) main.findViewById(R.id.nav_container).findViewById(R.id.listView);
        dashboard.scrollToPosition(dashboard.getAdapter().getItemCount() - 1);
        waitFor("the settings row", () -> findText(main, app().getString(R.string.page_settings_title)) != null);
        tap(findText(main, app().getString(R.string.page_settings_title)));
        Activity settings = next(main);
        assertTrue(settings instanceof Settings);
        settings.findViewById(R.id.logout).performClick();
        // Log out asks for confirmation. The positive button clears the account, the token, the
        // tour flag, the subscriber id and the local checklists, and opens Home.
        clickDialog(android.R.id.button1);
        assertTrue(next(settings) instanceof Home);
        assertFalse(User.isHasAccount(app()));
        assertFalse(new API(app()).hasAccessToken());
        assertFalse(Globals.getBoolean(Globals.TOUR_SEEN, false, app()));
        assertNull(Globals.getString(Globals.SUBSCRIBER_ID, null, app()));
        assertTrue(localChecklists().isEmpty());
        assertEquals("404", http("PUT", delivery, token).substring(0, 3));
    }
}
