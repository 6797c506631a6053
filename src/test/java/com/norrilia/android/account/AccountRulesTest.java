/*
 * Checks the rules under the account screens directly, mostly without walking the screens. It
 * covers the StringUtils and ForgotPassword validators with good and bad input, and Login and
 * Register when handed an invalid email. It also covers the terms link read from a changed stored
 * configuration, and the API's bad-credentials flag and token refresh against the local server.
 * The API tests first log in with a real account, then alter the stored token to reach each case.
 */
package com.norrilia.android.account;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.activities.ForgotPassword;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Login;
import com.norrilia.android.activities.Register;
import com.norrilia.android.api.API;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the account jobs rest on: email and password validation, the terms link, the
 * bad-credentials flag and the token refresh.
 */
public class AccountRulesTest extends AccountTestBase
{
    @Test
    public void emailValidation() throws Exception
    {
        // A plus sign in the local part and several domain labels pass. Null, empty, a missing
        // part, a domain without a dot and a space each fail.
        assertTrue(StringUtils.isValidEmail("ann.lee+list@mail.example.com"));
        for (String bad : new String[] {null, "", "ann", "ann@", "@example.com", "ann@example", "ann lee@example.com"})
        {
            assertFalse(bad, StringUtils.isValidEmail(bad));
        }
        // ForgotPassword is only constructed, with no lifecycle run, so that validEmail can be
        // called directly.
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).get();
        assertTrue(forgot.validEmail("a@b.c"));
        // Its own check also rejects a blank, a missing at sign, a domain without a dot and a
        // space.
        for (String bad : new String[] {" ", "ab.c", "a@bc", "a b@c.d"})
        {
            assertFalse(bad, forgot.validEmail(bad));
        }
        // Login and Register leave for Home, setting up nothing more, when handed an invalid email.
        for (Class<? extends Activity> screen : asList(Login.class, Register.class))
        {
            Activity left = launch(screen, new Intent(app(), screen).putExtra(Home.EMAIL_PARAMETER, "ann@"));
            assertTrue(left.isFinishing());
            assertNull(left.findViewById(R.id.passwordField));
            assertTrue(next(left) instanceof Home);
        }
    }

    @Test
    public void theTermsLinkIsShownAsConfigured() throws Exception
    {
        // The link keeps its percent escapes. It replaces the bundled terms URL in the raw config
        // text, which is then stored as the loaded configuration with the current time and synced
        // before Register opens.
        String terms = "http://127.0.0.1:8642/terms%20of%20use";
        String bundled;
        try (InputStream in = app().getResources().openRawResource(R.raw.config))
        {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Globals.saveString("config_xml", bundled.replace("http://127.0.0.1:8642/terms", terms), app());
        Globals.saveLong(Globals.CONFIG_LAST_LOADED_TIME, System.currentTimeMillis(), app());
        assertTrue(AppConfigManager.syncConfigurations(app()));
        Activity register = launch(Register.class, new Intent(app(), Register.class).putExtra(Home.EMAIL_PARAMETER, "ann@example.com"));
        Spanned text = (Spanned) ((TextView) register.findViewById(R.id.terms)).getText();
        // The first URL span of the terms text carries the configured link unchanged.
        assertEquals(terms, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void passwordAndNameValidation()
    {
        assertEquals(app().getString(R.string.validation_password_required), StringUtils.validatePassword(app(), ""));
        // The short-password message takes the minimum length as its argument: five characters
        // produce it, and six are valid.
        assertEquals(app().getString(R.string.validation_password_short, 6), StringUtils.validatePassword(app(), "12345"));
        assertEquals("valid", StringUtils.validatePassword(app(), "123456"));
        // A name made only of whitespace counts as missing.
        assertEquals(app().getString(R.string.validation_name_required), StringUtils.validateName(app(), " "));
        assertEquals("valid", StringUtils.validateName(app(), "Ann"));

        Activity login = launch(Login.class, new Intent(app(), Login.class).putExtra(Home.EMAIL_PARAMETER, "ann@example.com"));
        EditText password = (EditText) login.findViewById(R.id.passwordField);
        // The Login button follows the same minimum length.
        password.setText("12345");
        assertFalse(login.findViewById(R.id.login).isEnabled());
        password.setText("123456");
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void badCredentialsFlag() throws Exception
    {
        account("ann@example.com", "secret1");
        API api = new API(app());
        // Logging in stores a token, so the user counts as logged in until the flag is set.
        api.loginWithUsernamePassword("ann@example.com", "secret1");
        assertTrue(new LoginController(app(), null).isAlreadyLoggedIn());
        API.markBadCredentialsFlag(app(), true, "test");
        assertFalse(new LoginController(app(), null).isAlreadyLoggedIn());
        // The token is kept: the next call the server accepts clears the flag.
        assertEquals(200, api.call("users", "latest", latest(), HttpMethods.GET).getCode());
        assertFalse(API.isBadCredentialsFlag(app()));
        assertTrue(api.hasAccessToken());

        // A stored user that no longer parses is reported without its token.
        String access = User.getInstance(app()).getToken().getAccessToken();
        String stored = Globals.getString("USER", null, app());
        // Dropping the last character of the stored user leaves text that no longer parses.
        // Clearing User.user makes getInstance read it again, and it returns null. No log line may
        // then contain the access token.
        Globals.saveString("USER", stored.substring(0, stored.length() - 1), app());
        User.user = null;
        assertNull(User.getInstance(app()));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            assertFalse(item.tag + item.msg, (item.tag + item.msg).contains(access));
        }
    }

    private static Map<String, String> latest()
    {
        // Parameters for the users latest call, used by both token tests.
        Map<String, String> params = new HashMap<String, String>();
        params.put("epoch", "-1");
        return params;
    }

    @Test
    public void tokenRefresh() throws Exception
    {
        account("ann@example.com", "secret1");
        API api = new API(app());
        api.loginWithUsernamePassword("ann@example.com", "secret1");

        // The server no longer takes the access token: one refresh, and the call is repeated.
        Token token = User.getInstance(app()).getToken();
        // The access token is replaced with one the server rejects. The call refreshes once and
        // retries, so it still returns 200 and the stored token is a new one.
        token.setAccessToken("revoked");
        User.setToken(app(), token);
        assertEquals(200, api.call("users", "latest", latest(), HttpMethods.GET).getCode());
        assertFalse("revoked".equals(User.getInstance(app()).getToken().getAccessToken()));

        // An expired token without a refresh token cannot be renewed: the login has expired.
        token = User.getInstance(app()).getToken();
        token.setRefreshToken(null);
        token.setExpires(System.currentTimeMillis() - 1);
        User.setToken(app(), token);
        try
        {
            // getToken throws rather than hand back the expired token, and the bad-credentials
            // flag is set.
            api.getToken();
            fail("an expired token was used");
        }
        catch (Exception expected)
        {
        }
        assertTrue(API.isBadCredentialsFlag(app()));
    }
}
