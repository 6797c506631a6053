/*
 * Runs the settings screen. It reads stored preferences and user data to paint each toggle row,
 * writes changes back through UserController and Globals, and logs them as events. Clicks from
 * every row and check icon arrive in one onClick, which dispatches by view id. Two flags,
 * returnRecreate and requireDashboardReload, record whether the dashboard must be recreated or
 * reloaded. They are kept across restarts of this screen through the saved-state bundle and turned
 * into a result code when the screen is left through goBack. Reset and logout run on
 * ChecklistAsyncTask, and the Google API client is created in onCreate, then started and stopped
 * with onStart and onStop.
 */
package com.norrilia.android.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.OnBoarding.OnBoarding;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Activity that is its own click listener for all rows and the callback target for the Google API
 * client; of the connection callbacks, only suspension does anything, and it restarts the client.
 */
public class Settings extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Saved-state key for requireDashboardReload; RETURN_RECREATE below is the key for
     * returnRecreate.
     */
    private static final String REQUIRED_DASHBOARD_RELOAD = "REQUIRED_DASHBOARD_RELOAD";

    public static final String RETURN_RECREATE = "RETURN_RECREATE";

    /**
     * Reference to this activity, used as the Context and as the click listener for every row.
     */
    Settings context;
    TextView language;
    TextView time;
    ImageView soundCheck;
    /**
     * Hour and minute used as the time picker's initial value. setTime fills them from the stored
     * "HH:mm" string and leaves them at their previous values (0 at first) when that string cannot
     * be parsed into two numbers.
     */
    int timeHour;
    int timeMinute;

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    static final int TIME_DIALOG_ID = 888;

    ImageView theme1Check;
    ImageView theme2Check;
    ImageView theme3Check;
    ImageView theme4Check;
    ImageView theme5Check;
    ImageView theme6Check;
    ImageView advancedCheck;
    ImageView showSubtasksCheck;
    ImageView swipeDeleteCheck;
    ImageView disableEmailReminderCheck;
    Toolbar toolbar;
    public UserController userController;

    /**
     * Links read from the app config. They stay null when no config is available or the key is
     * absent, and a null faqUrl makes the FAQ row do nothing.
     */
    String faqUrl;
    String myAccountUrl;
    /**
     * Set by changes that alter how the dashboard draws (show subtasks, advanced, swipe delete,
     * theme) and read by goBack.
     */
    boolean returnRecreate = false;
    /**
     * Set only by a tutorial reset, which re-adds content the dashboard must load again.
     */
    boolean requireDashboardReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are restored before super.onCreate, so a screen rebuilt after a theme switch
        // or configuration change still reports what earlier changes require.
        if(savedInstanceState != null) {
            returnRecreate = savedInstanceState.getBoolean(RETURN_RECREATE);
            requireDashboardReload = savedInstanceState.getBoolean(REQUIRED_DASHBOARD_RELOAD);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;
        userController = new UserController(this);

        // get links from settings
        AppConfig config = AppConfigManager.getAppConfig(this);
        if(config != null) {
            faqUrl = config.getLinks().get("faq");
            myAccountUrl = config.getLinks().get("my-account");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setNavigationIcon(toolbar);
        // The toolbar's up arrow leaves through goBack, like the back key, so the result code is
        // set either way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        getSupportActionBar().setTitle(R.string.page_settings_title);

        time = (TextView) findViewById(R.id.time);
        language = (TextView) findViewById(R.id.language);

        RelativeLayout logout = (RelativeLayout) findViewById(R.id.logout);
        logout.setOnClickListener(context);

        RelativeLayout contacts = (RelativeLayout) findViewById(R.id.contacts);
        contacts.setOnClickListener(context);

        RelativeLayout faq = (RelativeLayout) findViewById(R.id.faq);
        faq.setOnClickListener(context);

        RelativeLayout registerLogin = (RelativeLayout) findViewById(R.id.myAccount);
        registerLogin.setOnClickListener(context);

        RelativeLayout account = (RelativeLayout) findViewById(R.id.account);
        account.setOnClickListener(context);

        TextView accountEmail = (TextView) findViewById(R.id.accountEmail);
        // A missing username shows as an empty line rather than null text.
        String email = User.getUsername(context);
        if (email == null) {
            email = "";
        }
        accountEmail.setText(email);

        API api = new API(context);
        boolean hasAccessToken = api.hasAccessToken();
        boolean isBadCredentialsFlag = API.isBadCredentialsFlag(context);
        // The login/register row is hidden only for a user with a token whose credentials are not
        // flagged bad; a flagged token still shows it.
        if (hasAccessToken && !isBadCredentialsFlag) {
            registerLogin.setVisibility(View.GONE);
        }
        else {
            registerLogin.setVisibility(View.VISIBLE);
        }

        RelativeLayout feedback = (RelativeLayout) findViewById(R.id.feedback);
        feedback.setOnClickListener(context);

        RelativeLayout languageLayout = (RelativeLayout) findViewById(R.id.languageLayout);
        languageLayout.setOnClickListener(context);

        RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.timeLayout);
        timeLayout.setOnClickListener(context);

        RelativeLayout reset = (RelativeLayout) findViewById(R.id.reset);
        reset.setOnClickListener(context);

        // Appends " (ver. " plus the installed version name and ")" to the feedback label; any
        // failure leaves the label as laid out.
        try {
            TextView feedbackText = (TextView) findViewById(R.id.feedbackText);
            String txt = feedbackText.getText().toString();
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = pInfo.versionName;
            txt += " (ver. " + appVersion + ")";
            feedbackText.setText(txt);
        }
        catch (Exception e) {
        }

        RelativeLayout soundCheckLayout = (RelativeLayout) findViewById(R.id.soundCheckLayout);
        soundCheckLayout.setOnClickListener(context);
        soundCheck = (ImageView) findViewById(R.id.soundCheck);
        soundCheck.setOnClickListener(context);

        RelativeLayout showSubtasksLayout = (RelativeLayout) findViewById(R.id.showSubtasksLayout);
        showSubtasksLayout.setOnClickListener(context);
        showSubtasksCheck = (ImageView) findViewById(R.id.showSubtasksCheck);
        showSubtasksCheck.setOnClickListener(context);

        RelativeLayout swipeDeleteLayout = (RelativeLayout) findViewById(R.id.swipeDeleteLayout);
        swipeDeleteLayout.setOnClickListener(context);
        swipeDeleteCheck = (ImageView) findViewById(R.id.swipeDeleteCheck);
        swipeDeleteCheck.setOnClickListener(context);

        RelativeLayout advancedLayout = (RelativeLayout) findViewById(R.id.advanced);
        advancedLayout.setOnClickListener(context);
        advancedCheck = (ImageView) findViewById(R.id.advancedCheck);
        advancedCheck.setOnClickListener(context);


        // Theme icons are not painted from stored state here; a tap on one switches the theme
        // directly.
        theme1Check = (ImageView) findViewById(R.id.theme1Check);
        theme1Check.setOnClickListener(context);
        theme2Check = (ImageView) findViewById(R.id.theme2Check);
        theme2Check.setOnClickListener(context);
        theme3Check = (ImageView) findViewById(R.id.theme3Check);
        theme3Check.setOnClickListener(context);
        theme4Check = (ImageView) findViewById(R.id.theme4Check);
        theme4Check.setOnClickListener(context);
        theme5Check = (ImageView) findViewById(R.id.theme5Check);
        theme5Check.setOnClickListener(context);
        theme6Check = (ImageView) findViewById(R.id.theme6Check);
        theme6Check.setOnClickListener(context);

        RelativeLayout disableEmailReminderLayout = (RelativeLayout) findViewById(R.id.disableEmailReminder);
        disableEmailReminderLayout.setOnClickListener(context);
        disableEmailReminderCheck = (ImageView) findViewById(R.id.emailReminderCheck);
        disableEmailReminderCheck.setOnClickListener(context);

        // The email reminder row is made visible and painted only when there is an access token;
        // otherwise it keeps the visibility from the layout.
        if(hasAccessToken) {
            disableEmailReminderLayout.setVisibility(View.VISIBLE);
            setDisableEmailReminder();
        }

        ImageView iconSound = (ImageView) findViewById(R.id.iconSound);
        ImageView iconTime = (ImageView) findViewById(R.id.iconTime);
        ImageView iconAdvanced = (ImageView) findViewById(R.id.iconAdvanced);
        ImageView iconEmailReminder = (ImageView) findViewById(R.id.iconEmailReminder);
        ImageView iconLanguage = (ImageView) findViewById(R.id.iconLanguage);
        ImageView iconTheme = (ImageView) findViewById(R.id.iconTheme);
        ImageView iconFeedback = (ImageView) findViewById(R.id.iconFeedback);
        ImageView iconMyAccount = (ImageView) findViewById(R.id.iconMyAccount);
        ImageView iconContacts = (ImageView) findViewById(R.id.iconContacts);
        ImageView iconAccount = (ImageView) findViewById(R.id.iconAccount);
        ImageView iconLogout = (ImageView) findViewById(R.id.iconLogout);
        ImageView iconFAQ = (ImageView) findViewById(R.id.iconFAQ);
        ImageView iconReset = (ImageView) findViewById(R.id.iconReset);

        tint(iconSound, R.attr.colorAccent);
        tint(iconTime, R.attr.colorAccent);
        tint(iconAdvanced, R.attr.colorAccent);
        tint(iconEmailReminder, R.attr.colorAccent);
        tint(iconLanguage, R.attr.colorAccent);
        tint(iconTheme, R.attr.colorAccent);
        tint(iconFeedback, R.attr.colorAccent);
        tint(iconMyAccount, R.attr.colorAccent);
        tint(iconContacts, R.attr.colorAccent);
        tint(iconAccount, R.attr.colorAccent);
        tint(iconLogout, R.attr.colorAccent);
        tint(iconFAQ, R.attr.colorAccent);
        tint(iconReset, R.attr.colorAccent);

        // Paints every row from stored values. These setters use the view fields bound above, so
        // they must run after them.
        setDailyReminder();
        setShowSubtasks();
        setAdvanced();
        setSwipeDelete();
        setLanguage();
        setTime();

        // The client is created here and connected in onStart.
        GoogleSupport.createGoogleApiClient(this);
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
        // Opens the help article in the browser; the selection still falls through to super.
        if(id == R.id.menu_help) {
            ChecklistLogger.event(context, "help", "settings", null, null);
            String url = "https://support.example/knowledgebase/articles/1183093";
            String title = getResources().getString(R.string.page_faq_title);
            OpenBrowser.navigateTo(context, url, title);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both flags are written here so onCreate can restore them.
        super.onSaveInstanceState(outState);
        outState.putBoolean(RETURN_RECREATE, returnRecreate);
        outState.putBoolean(REQUIRED_DASHBOARD_RELOAD, requireDashboardReload);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleSupport.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleSupport.stop();
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects after a suspension by starting the client again.
        GoogleSupport.start(this);
    }


    /**
     * Check icons and their surrounding rows share a branch, so a tap on either does the same
     * thing. For toggles, the stored value is flipped first and the matching setter then re-reads
     * it to repaint; swapping the two calls would paint the old state.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.soundCheck || id == R.id.soundCheckLayout){
            toggleDailyReminder();
            setDailyReminder();
        }
        else if (id == R.id.emailReminderCheck || id == R.id.disableEmailReminder){
            toggleDisableEmailReminder();
            setDisableEmailReminder();
        }
        else if (id == R.id.showSubtasksCheck || id == R.id.showSubtasksLayout){
            toggleShowSubtasks();
            setShowSubtasks();
        }
        else if (id == R.id.advancedCheck || id == R.id.advanced){
            toggleAdvanced();
            setAdvanced();
        }
        else if (id == R.id.swipeDeleteCheck || id == R.id.swipeDeleteLayout){
            toggleSwipeDelete();
            setSwipeDelete();
        }
        else if (id == R.id.languageLayout){
            selectLanguage();
        }
        else if (id == R.id.timeLayout){
            // Managed dialog: the activity calls onCreateDialog for this id.
            showDialog(TIME_DIALOG_ID);
        }
        else if (id == R.id.contacts){
            // Contacts need a logged-in user; anyone else gets the unsupported-operation dialog.
            if (loginController.isAlreadyLoggedIn()) {
                showContacts();
            }
            else {
                showUnsupportedOperationDialog();
            }

        }
        else if (id == R.id.account){
            clickedAccount();
        }
        else if (id == R.id.logout){
            showLogoutDialog();
        }
        else if (id == R.id.theme1Check){
            switchToTheme(1);
        }
        else if (id == R.id.theme2Check){
            switchToTheme(2);
        }
        else if (id == R.id.theme3Check){
            switchToTheme(3);
        }
        else if (id == R.id.theme4Check){
            switchToTheme(4);
        }
        else if (id == R.id.theme5Check){
            switchToTheme(5);
        }
        else if (id == R.id.theme6Check){
            switchToTheme(6);
        }
        else if (id == R.id.feedback){
            gotoFeedback();
        }
        else if (id == R.id.faq){
            if(faqUrl != null) {
                String title = getResources().getString(R.string.page_faq_title);
                OpenBrowser.navigateTo(context, faqUrl, title);
            }
        }
        else if (id == R.id.myAccount) {
            // Goes home only when there is no access token at all; with any token, the click has
            // no effect here.
            API api = new API(context);
            if(!api.hasAccessToken()) {
                // only show login if user doesn't have access token
                goToHome(null);
            }
        }
        else if (id == R.id.reset){
            new ResetTutorialTask().startTask();
        }
    }

    /**
     * Returns a 24-hour time picker seeded with timeHour and timeMinute for TIME_DIALOG_ID, and
     * null for any other id. An empty title is set so the dialog carries no heading text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_DIALOG_ID:
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.ChecklistAlertDialogTheme, timePickerListener, timeHour, timeMinute, true);
                timePickerDialog.setTitle("");
                return timePickerDialog;
        }
        return null;
    }

    /**
     * Stores the chosen time as zero-padded "HH:mm", so hour 9 and minute 5 become "09:05". It
     * then logs the value and calls setTime so the label and the picker seed follow it.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    String tm = pad(selectedHour) + ":" + pad(selectedMinute);
                    UserController userController = new UserController(context);
                    userController.setDefaultNotificationTime(tm);
                    ChecklistLogger.event(context, "settings", "notification-time", tm, null);
                    setTime();
                }
            };

    /**
     * Two-digit formatting for hours and minutes: 7 gives "07" and 12 gives "12".
     */
    private static String pad(int c) {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    @Override
    public void onBackPressed(){
        // Back goes through goBack so the result code is set.
        goBack();
    }

    /**
     * Maps the two flags to the result code the caller receives. When neither flag is set, no
     * result is set at all, so the caller sees the default result.
     */
    private void goBack() {
        // Worked cases: returnRecreate alone gives RESULT_RECREATE, requireDashboardReload alone
        // gives RESULT_RELOAD_ALL, and both give RESULT_RELOAD_ALL_AND_RECREATE.
        int result = 0;
        if(returnRecreate) {
            if(requireDashboardReload) {
                result = BaseFragment.RESULT_RELOAD_ALL_AND_RECREATE; // recreate dashboard with reload
            }
            else {
                result = BaseFragment.RESULT_RECREATE; // recreate dashboard
            }
        }
        else if(requireDashboardReload) { // reload only
            result = BaseFragment.RESULT_RELOAD_ALL;
        }

        if(result != 0) {
            // The launching intent is returned together with the result code.
            Intent intent = getIntent();
            setResult(result, intent);
        }

        finish();
        transitionBack();
    }

    /**
     * Shows the display name of the user's language, falling back to the "en" entry when the
     * stored code is not in the language map. Nothing changes when no app config is loaded.
     */
    private void setLanguage(){
        AppConfig config = AppConfigManager.getAppConfig(this);
        if(config != null) {
            String sUserLang = User.getUserLanguage(context);
            Language userLang = User.getLanguages().get(sUserLang);
            if (userLang == null) {
                userLang = User.getLanguages().get("en");
            }
            String lang = userLang.getDisplay();
            language.setText(lang);
        }
    }

    /**
     * Shows the stored default notification time and splits it on ":" into the picker seed, so
     * "07:30" gives 7 and 30. A string that does not split into two parts, or has a part that is
     * not a number, leaves the seed unchanged.
     */
    private void setTime(){
        String notificationTime = userController.getDefaultNotificationTime();
        time.setText(notificationTime);
        String[] timeArray = notificationTime.split(":");
        if (timeArray.length == 2){
            try {
                timeHour = Integer.parseInt(timeArray[0]);
                timeMinute = Integer.parseInt(timeArray[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accent color means on and divider color means off, the pattern used by every check icon
     * painted here; the content description carries the same state as text. The daily reminder
     * reads as off when nothing is stored.
     */
    private void setDailyReminder(){
        boolean dailyReminder = Globals.getBoolean("daily_reminder",false,context);
        if (dailyReminder) {
            soundCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
            soundCheck.setContentDescription("dailyreminder-on");
        }
        else {
            soundCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
            soundCheck.setContentDescription("dailyreminder-off");
        }
    }

    /**
     * Reads as off when nothing is stored.
     */
    private void setShowSubtasks(){
        boolean show = Globals.getBoolean("show_subtasks",false,context);
        if (show) {
            showSubtasksCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
        }
        else {
            showSubtasksCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
        }
    }

    private void setAdvanced(){
        boolean advanced = Globals.getBoolean("android-advanced",false,context);
        if (advanced) {
            advancedCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
        }
        else {
            advancedCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
        }
    }

    /**
     * Unlike the other toggles, swipe delete reads as on when nothing is stored.
     */
    private void setSwipeDelete(){
        boolean advanced = Globals.getBoolean("swipe_delete",true,context);
        if (advanced) {
            swipeDeleteCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
        }
        else {
            swipeDeleteCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
        }
    }

    /**
     * The state comes from the user's settings: it is on only when the stored value equals "true",
     * and no user or any other value shows off.
     */
    private void setDisableEmailReminder(){
        boolean disabled = false;
        User user = User.getInstance(context);
        if(user != null) {
            disabled = StringUtils.equals("true", user.getSetting("disable_email_reminder"));
        }
        if (disabled) {
            disableEmailReminderCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
            disableEmailReminderCheck.setContentDescription("disableEmailReminder-on");
        }
        else {
            disableEmailReminderCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
            disableEmailReminderCheck.setContentDescription("disableEmailReminder-off");
        }
    }

    /**
     * Each toggle method flips its value through a new UserController, which returns the new
     * state, and logs that state as "true" or "false".
     */
    private void toggleDailyReminder(){
        UserController userController = new UserController(context);
        boolean status = userController.toggleDailyReminder();
        ChecklistLogger.event(context, "settings", "daily-reminder", status ? "true" : "false", null);
    }

    /**
     * Turning subtasks on shows a warning dialog; a change in either direction marks the dashboard
     * for recreation.
     */
    private void toggleShowSubtasks(){
        UserController userController = new UserController(context);
        boolean status = userController.toggleShowSubtasks();
        if(status) {
            showDialog(R.string.page_settings_showSubtasks_warning_title, R.string.page_settings_showSubtasks_warning_message, R.string.common_ok);
        }
        returnRecreate = true; // trigger activity recreate on return to dashboard
        ChecklistLogger.event(context, "settings", "show-subtasks", status ? "true" : "false", null);
    }

    private void toggleAdvanced(){
        UserController userController = new UserController(context);
        boolean status = userController.toggleAdvanced();
        returnRecreate = true; // trigger activity recreate on return to dashboard
        ChecklistLogger.event(context, "settings", "avanced", status ? "true" : "false", null);
    }

    private void toggleSwipeDelete(){
        UserController userController = new UserController(context);
        boolean status = userController.toggleSwipeDelete();
        returnRecreate = true; // trigger activity recreate on return to dashboard
        ChecklistLogger.event(context, "settings", "swipe-delete", status ? "true" : "false", null);
    }

    private void toggleDisableEmailReminder(){
        UserController userController = new UserController(context);
        boolean status = userController.toggleDisableEmailReminder();
        ChecklistLogger.event(context, "settings", "disable-email-reminder", status ? "true" : "false", null);
    }

    /**
     * Settings finishes here without going through goBack, so no result code is set when leaving
     * this way.
     */
    private void selectLanguage(){
        Intent i = new Intent(context,SelectLanguage.class);
        startActivity(i);
        finish();
        transitionInto();
    }

    /**
     * Feedback opens on top, and Settings stays open underneath.
     */
    private void gotoFeedback(){
        Intent i = new Intent(context, Feedback.class);
        startActivity(i);
        transitionInto();
    }

    /**
     * Opens myAccountUrl from the app config in the browser.
     */
    private void clickedAccount() {
        ChecklistLogger.event(context, "settings", "account", null, null);
        String title = "Checklist Account";
        String url = myAccountUrl;
        OpenBrowser.navigateTo(context, url, title);
    }

    /**
     * Persists the theme number (1 to 6 from onClick) and, where recreate() exists, restarts this
     * screen so it draws in the new theme. The flag set afterwards is carried across the restart
     * by onSaveInstanceState and onCreate.
     */
    private void switchToTheme(int toTheme){
        ChecklistLogger.event(context, "settings", "theme", Integer.toString(toTheme), null);
        Globals.setThemeNumber(context, toTheme);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        }
        returnRecreate = true; // trigger activity recreate on return to dashboard
    }

    private void showContacts(){
        Intent i = new Intent(context,InviteContacts.class);
        startActivity(i);
        transitionInto();
    }


    /**
     * The confirmation text changes when CommandDAO still returns a next command, so the user is
     * warned before logging out with commands outstanding. Only OK runs logout.
     */
    private void showLogoutDialog(){
        CommandDAO commandDAO = new CommandDAO();
        String message;
        if(commandDAO.getNextCommand() != null) {
            message = context.getResources().getString(R.string.popup_logOffWithCommands);
        }
        else {
            message = context.getResources().getString(R.string.popup_logOff);
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.popup_confirm))
                .setMessage(message)
                .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        logout();
                    }
                })
                .create()
                .show();
    }

    /**
     * The user logout runs in the background, while the Google sign-out is issued at once without
     * waiting for the task.
     */
    private void logout(){
        new LogoutTask().startTask();
        logoutGoogle();
    }

    public void logoutGoogle(){
        GoogleSupport.signOut();
    }

    /**
     * Home replaces Settings, so back does not return here.
     */
    private void goToHomeScreen(){
        Intent i = new Intent(context,Home.class);
        startActivity(i);
        finish();
        transitionBack();
    }

    /**
     * Runs on ResetTutorialTask's background thread. It clears the welcome flags, marks the
     * welcome templates as not added and then re-adds them, and clears the hint and onboarding
     * state. requireDashboardReload is set last, so leaving Settings asks the dashboard to reload.
     */
    private void resetTutorial() {
        Globals.saveBoolean("WELCOME_CREATED",false,context);
        UserController userController = new UserController(context);
        userController.setSettings("welcome_templates_added", "false", false);

        TemplateController templateController = new TemplateController(context);
        templateController.addWelcomeTemplates();
        userController.setSettings("mobile_tutorial_deleted", "false", true);
        Globals.saveBoolean("FEEDBACK_NEVER",false,context);
        Globals.saveBoolean("SHARE_HINT_NEVER",false,context);
        OnBoarding.resetAll(context);

        requireDashboardReload = true;
    }

    /**
     * Shows a progress dialog while resetTutorial runs off the UI thread, then dismisses it and
     * shows a completion toast unless the task was cancelled.
     */
    class ResetTutorialTask extends ChecklistAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = showProgressDialog(R.string.common_resetting);
        }

        @Override
        protected Void doInBackground(Void... params) {
            resetTutorial();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // pd is cleared after dismissal so a later check finds no dialog.
            if ((pd!=null)&&(pd.isShowing())){
                pd.dismiss();
                pd = null;
            }
            if(!isCancelled()) {
                showToast(R.string.page_settings_reset_completed);
            }
        }
    }

    /**
     * Logs the user out and records the event in the background. On completion it always moves to
     * the home screen; the returned value is always true and is not read.
     */
    private class LogoutTask extends ChecklistAsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            UserController userController = new UserController(context);
            userController.logout();
            ChecklistLogger.event(context, "logout", "logout", null, null);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            goToHomeScreen();
        }
    }

}
