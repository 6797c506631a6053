/*
 * Registration screen for an email passed in the intent. onCreate leaves at once for an invalid
 * email or an existing login; otherwise it builds the form, and edits to the password or name
 * re-check the form so the register button is enabled only when both validators return "valid".
 * register starts RegisterTask, which creates the user with a country code, logs the registration
 * and adds welcome templates in the background. On success it hands the email and password to
 * Login; on failure it shows a dialog. The Google and Facebook buttons call the sign-in helpers
 * inherited from GoogleSupport.
 */
package com.norrilia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.CopyPasteActionMode;
import com.norrilia.android.utils.StringUtils;

import java.util.Locale;

public class Register extends GoogleSupport implements View.OnClickListener, LoginController.LoginResultListener {
    Register context;
    /**
     * Read from the "EMAIL" extra; it is used for registration and passed back to home when
     * leaving.
     */
    String email;

    /**
     * Set before RegisterTask starts and cleared in its onPostExecute, so repeated taps or
     * keyboard actions start only one request at a time.
     */
    boolean registering = false;

    EditText passwordField;
    EditText nameField;

    Toolbar toolbar;
    TextView terms;
    Button buttonRegister;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        Intent i = getIntent();
        if (i == null) {
            // A null intent leaves for home with email still unset.
            goToHome(email);
            return;
        } else {
            Bundle extras = i.getExtras();
            if (extras != null) {
                email = extras.getString("EMAIL");

                // An invalid email leaves via onBackPressed, which finishes the activity; nothing
                // else is set up.
                if (!StringUtils.isValidEmail(email)) {
                    onBackPressed();
                    return;
                }
            }
        }

        // The activity is both context and result listener, so login outcomes arrive in loggedIn
        // and onLoginResponseReceived.
        loginController = new LoginController(context, context);
        if (loginController.isAlreadyLoggedIn()) {
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_register);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.page_register_title);

        Button gButton = (Button) findViewById(R.id.gLogin);
        // The Google button is hidden when checkPlayServices returns false.
        if (!checkPlayServices()) {
            gButton.setVisibility(View.GONE);
        } else {
            gButton.setOnClickListener(context);
        }

        Button fbLogin = (Button) findViewById(R.id.fbLogin);
        fbLogin.setOnClickListener(context);

        buttonRegister = (Button) findViewById(R.id.register);
        buttonRegister.setOnClickListener(context);
        // The button stays disabled until isValidForm passes.
        disableRegisterButton();

        passwordField = (EditText) findViewById(R.id.passwordField);
        passwordField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
        passwordField.setTextColor(Color.GRAY);
        passwordField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-runs the whole form check, so the button follows the state of both
                // fields.
                final String password = passwordField.getText().toString();
                StringUtils.validatePassword(context, password);
                if (isValidForm()) {
                    enableRegisterButton();
                } else {
                    disableRegisterButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's next action on the password field submits the form when it is
                // valid; returning false otherwise leaves the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT && isValidForm()) {
                    register();
                    return true;
                }
                return false;
            }
        });
        TextView passwordHint = (TextView) findViewById(R.id.passwordHint);
        passwordHint.setVisibility(View.VISIBLE);

        //Name

        nameField = (EditText) findViewById(R.id.nameField);
        nameField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
        nameField.setTextColor(Color.GRAY);
        nameField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        // Edits to the name re-check the whole form the same way as password edits.
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String password = passwordField.getText().toString();
                StringUtils.validatePassword(context, password);
                if (isValidForm()) {
                    enableRegisterButton();
                } else {
                    disableRegisterButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        terms = (TextView) findViewById(R.id.terms);
        // The terms link comes from the "terms" entry of the app config.
        String url = AppConfigManager.getAppConfig(context).getLinks().get("terms");
        // The first %s takes the agreement text, the second the url and the third the link label.
        String htmlText = String.format("%s <a href=\"%s\">%s</a>", getResources().getString(R.string.page_register_terms_agree), url, getResources().getString(R.string.page_register_terms_terms));
        terms.setText(Html.fromHtml(htmlText));
        // Html.fromHtml together with LinkMovementMethod makes the anchor tappable.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Help logs the event and opens the FAQ page, then still falls through to the superclass.
        if (id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "register", null, null);
            String url = "https://support.example/knowledgebase/articles/278399";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loggedIn() {
        openDashboard();
    }

    @Override
    public void onLoginResponseReceived(boolean loggedIn) {
        if (loggedIn) {
            openDashboard();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.register) {
            register();
        } else if (id == R.id.fbLogin) {
            fbLogin(this);
        } else if (id == R.id.gLogin) {
            clickedGoogleLogin(this);
        }
    }

    /**
     * The name is checked only after the password validates as "valid"; for example, a password
     * that fails its check returns false without looking at the name.
     */
    boolean isValidForm() {
        boolean valid = false;

        String password = passwordField.getText().toString();
        String validate = StringUtils.validatePassword(context, password);
        if ("valid".equals(validate)) {
            String name = nameField.getText().toString();
            validate = StringUtils.validateName(context, name);
            if ("valid".equals(validate)) {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Reads the field values on the UI thread and passes them to RegisterTask, which does not
     * touch the views.
     */
    public void register() {
        if (isValidForm() && !registering) {
            registering = true;

            String password = passwordField.getText().toString();
            String name = nameField.getText().toString();
            new RegisterTask(email, password, name).startTask();
        }
    }

    private void disableRegisterButton() {
        buttonRegister.setEnabled(false);
        buttonRegister.setBackgroundColor(getResources().getColor(R.color.text_color_light_gray));
    }

    private void enableRegisterButton() {
        buttonRegister.setEnabled(true);
        // The enabled colour is taken from the theme's colorAccent attribute.
        buttonRegister.setBackgroundColor(getColorFilter(R.attr.colorAccent));
    }

    @Override
    public void onBackPressed() {
        finish();
        goToHome(email);
    }

    class RegisterTask extends ChecklistAsyncTask<Void, Void, User> {
        String email;
        String password;
        String name;

        public RegisterTask(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pd is the inherited progress dialog field; onPostExecute dismisses it.
            pd = showProgressDialog(R.string.page_register_requesting);
        }

        @Override
        protected User doInBackground(Void... param) {

            UserController controller = new UserController(context);

            ChecklistLogger.event(context, "register", "clicked", null, null);
            // A null result is treated as failure, and onPostExecute reports it as the "exists"
            // message.
            User result = controller.register(email, password, name, this.getCountryCode());
            if (result == null) {
                return null;
            } else {
                // The registration is logged and welcome templates are added only after a
                // successful register call.
                ChecklistLogger.registered(context, "checklist");

                TemplateController templateController = new TemplateController(context);
                templateController.addWelcomeTemplates();
            }

            return result;

        }

        @Override
        protected void onPostExecute(User result) {
            // The dialog is dismissed and registering is reset even when the task was cancelled.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
            registering = false;
            if (!isCancelled()) {
                // On success this screen finishes and Login opens with the email, the password and
                // EMAIL_CONFIRM set to true.
                if (result != null) {
                    Intent i = new Intent(context, Login.class);
                    i.putExtra("EMAIL", email);
                    i.putExtra("PASSWORD", password);
                    i.putExtra("EMAIL_CONFIRM", true);
                    finish();
                    startActivity(i);
                    transitionInto();
                } else {
                    showDialog(R.string.page_register_title, R.string.page_register_exists, R.string.common_ok);
                }
            }
        }

        /**
         * Uses the SIM country, then the configured locale's country, then "US", uppercasing the
         * first two. For example, a SIM reporting "se" gives "SE", and with no SIM country an
         * en_GB locale gives "GB".
         */
        protected String getCountryCode() {
            TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if (tm != null) {
                String countrySim = tm.getSimCountryIso();
                if (countrySim != null && !"".equals(countrySim)) {
                    return countrySim.toUpperCase();
                }
            }

            //attempt to reach default locale if sim is not inserted
            Configuration configuration = getResources().getConfiguration();
            Locale locale = configuration.locale;
            if (locale != null) {
                String countryLocale = locale.getCountry();
                if (countryLocale != null && !"".equals(countryLocale)) {
                    return countryLocale.toUpperCase();
                }
            }

            //default value
            return "US";
        }
    }
}
