/*
 * Runs the email-and-password login screen. The email, an optional prefilled password and a
 * registration-confirmed flag arrive as intent extras. The typed password goes with the email to a
 * LoginController, and the dashboard opens when the controller reports success or finds an
 * existing session. The login button is enabled only while StringUtils.validatePassword returns
 * "valid". The Google and Facebook buttons hand off to inherited methods, and only the email
 * survives activity recreation.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.CopyPasteActionMode;
import com.norrilia.android.utils.StringUtils;

public class Login extends GoogleSupport implements View.OnClickListener, LoginController.LoginResultListener {

    /**
     * Holds this activity, which serves both as the Context and as the result listener given to
     * LoginController.
     */
    Login context;
    Button buttonLogin;
    Toolbar toolbar;

    EditText passwordField;
    TextView forgotten;

    /**
     * The email is fixed for the life of the screen, since no field edits it. The password only
     * prefills the field once.
     */
    String email, password;

    /**
     * Set from the EMAIL_CONFIRM extra and cleared once the registration success dialog has been
     * shown.
     */
    boolean openPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Extras are read only on first creation. On recreation the email is set by
        // onRestoreInstanceState, which the framework calls after onCreate, and the password and
        // popup flag are not restored.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                this.email = bundle.getString("EMAIL");
                // An invalid or missing email leaves this screen through onBackPressed, which
                // finishes it and goes home; nothing else is set up.
                if (!StringUtils.isValidEmail(this.email)) {
                    onBackPressed();
                    return;
                }

                this.password = bundle.getString("PASSWORD");
                this.openPopup = bundle.getBoolean("EMAIL_CONFIRM");
            }
        }

        this.loginController = new LoginController(context, context);
        // An existing session skips the layout entirely, so every view field stays null on this
        // path.
        if (this.loginController.isAlreadyLoggedIn()) {
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setTitle(R.string.page_login_title);

        Button gButton = (Button) findViewById(R.id.gLogin);

        // Without Play Services the Google button is hidden and gets no click listener.
        if (!checkPlayServices()) {
            gButton.setVisibility(View.GONE);
        } else {
            gButton.setOnClickListener(this.context);
        }

        final Button fbLogin = (Button) findViewById(R.id.fbLogin);
        fbLogin.setOnClickListener(this);

        this.buttonLogin = (Button) findViewById(R.id.login);
        this.buttonLogin.setOnClickListener(this);

        // The button starts disabled. The password watcher and the registration-popup branch below
        // are the only places that enable it.
        disableLoginButton();

        this.passwordField = (EditText) findViewById(R.id.passwordField);
        // setText runs before the watcher is attached, so a prefilled password does not enable the
        // button by itself.
        this.passwordField.setText(this.password);
        this.passwordField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
        this.passwordField.setTextColor(Color.GRAY);
        this.passwordField.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        this.passwordField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Re-validates the whole field on every change, reading the field rather than the
            // CharSequence argument. Any result other than "valid" keeps the button disabled.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = Login.this.passwordField.getText().toString();
                String valid = StringUtils.validatePassword(Login.this.context, password);

                if (StringUtils.equals("valid", valid)) {
                    enableLoginButton();
                } else {
                    disableLoginButton();
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_NEXT with a valid password submits and consumes the event.
                // Returning false lets the system handle every other action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String password = Login.this.passwordField.getText().toString();
                    String valid = StringUtils.validatePassword(Login.this.context, password);

                    if (StringUtils.equals("valid", valid)) {
                        login();
                        return true;
                    }
                }

                return false;
            }
        });

        this.forgotten = (TextView) findViewById(R.id.forgotten);
        this.forgotten.setOnClickListener(this.context);

        // After registration confirmation, the dialog is shown and the button is enabled whatever
        // the password field holds.
        if (this.openPopup) {
            showDialog(R.string.page_register_title, R.string.page_register_success, R.string.common_ok);
            this.openPopup = false;

            enableLoginButton();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logs a help event, then opens the help article in the browser. The call still falls
        // through to the superclass handler.
        if (id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "login", null, null);
            String url = "https://support.example/knowledgebase/articles/278399";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen, then sends the known email along to the home screen.
        finish();
        goToHome(this.email);
    }

    @Override
    public void loggedIn() {
        openDashboard();
    }

    @Override
    // opens the dashboard when the login succeeded
    public void onLoginResponseReceived(boolean loginSuccess) {
        // A failed login leaves the screen unchanged.
        if (loginSuccess) {
            openDashboard();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.login) {
            login();
        } else if (id == R.id.forgotten) {
            showForgottenPasswordScreen();
        } else if (id == R.id.fbLogin) {
            fbLogin(this);
        } else if (id == R.id.gLogin) {
            clickedGoogleLogin(this);
        }
    }

    public void showForgottenPasswordScreen() {
        Intent i = new Intent(context, ForgotPassword.class);

        // Passes the email under the lowercase key "email", which differs from the "EMAIL" key
        // this screen reads from its own extras.
        if (!StringUtils.isEmpty(this.email)) {
            i.putExtra("email", this.email);
        }

        startActivity(i);
        transitionInto();
    }

    public void login() {
        // Reads the live field text instead of the prefilled password field, so the user's edits
        // are what gets submitted.
        String password = this.passwordField.getText().toString();
        this.loginController.login(this.email, password);
    }

    private void disableLoginButton() {
        this.buttonLogin.setEnabled(false);
        this.buttonLogin.setBackgroundColor(getResources().getColor(R.color.text_color_light_gray));
    }

    private void enableLoginButton() {
        this.buttonLogin.setEnabled(true);
        this.buttonLogin.setBackgroundColor(getColorFilter(R.attr.colorAccent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the email goes into the saved state; the password is never put in the bundle.
        outState.putString("EMAIL", this.email);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.email = savedInstanceState.getString("EMAIL");
    }
}
