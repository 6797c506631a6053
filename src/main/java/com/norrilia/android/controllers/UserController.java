/*
 * Manages the signed-in account: registration and Facebook or Google sign-in turn server responses
 * into a stored User with a token, logout wipes local data and preferences, and the settings
 * methods keep local preferences and server fields in step. Most settings writes follow one
 * pattern: save the value locally through Globals, then queue an UpdateField command named
 * "settings.<name>" on the shared SyncManager. The connect methods start a full sync and add
 * welcome templates only after a User came back. Several settings read a stored default when
 * nothing was saved yet, so defaults differ per key.
 */
package com.norrilia.android.controllers;

import android.content.Context;
import android.content.Intent;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.DAO.RunTaskDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.Add;
import com.norrilia.android.api.commands.user.FacebookConnect;
import com.norrilia.android.api.commands.user.GoogleConnect;
import com.norrilia.android.api.commands.user.ResetPassword;
import com.norrilia.android.api.commands.user.Unsubscribe;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.api.parsers.TokenParserJson;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.api.sync.SyncLatestService;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserController {
    final String TAG = UserController.class.getName();
    private Context context;

    /**
     * Built once in the constructor from the same context; every settings change below queues its
     * UpdateField here, and setSettings can pass forceSync through.
     */
    protected SyncManager syncManager;

    public UserController(Context context) {
        this.context = context;
        syncManager = new SyncManager(context);
    }

    /**
     * Splits the trimmed name at the first space, e.g. "Ann Marie Lee" gives first name "Ann" and
     * last name "Marie Lee", while "Ann" alone leaves the last name empty; name must not be null.
     * Returns null on a network error or a failed command, otherwise the user parsed from the
     * server reply.
     */
    public User register(String email, String password, String name, String country) {
        name = name.trim();
        String firstName = name;
        String lastName = "";
        String[] names = name.split(" ");
        if (names.length > 1) {
            firstName = names[0];
            lastName = name.substring(names[0].length() + 1);
        }
        // Device default zone ID, sent so the server stores the user's time zone.
        String timezone = TimeZone.getDefault().getID();
        String language = User.getUserLanguage(context);

        Add command = new Add(email, password, firstName, lastName, country, timezone, language);
        boolean success;
        try {
            success = command.execute(context);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        User user = null;
        if (!success) {
            // if we got an error let's check if we know it...
            if (command.isAccountExists()) {
            }
        } else {
            // Starts from the stored instance so the parser fills the server's fields into it
            // rather than into a blank user.
            user = User.getInstance(context);
            try {
                ObjectMapper mapper = new ObjectMapper();
                UserJSON jUser = mapper.readValue(command.getUser(), UserJSON.class);
                user = new UserAPIParserJson(jUser, user).parse(false);
            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure the instance is returned without setUser, so the stored user
                // is left as it was.
                return user;
            }
            User.setUser(context, user);

        }
        return user;
    }
    /**
     * Thrown by callFBConnect when the server reports the Facebook account as not confirmed, so
     * callers can tell this apart from other failures, which return null.
     */
    public class FacebookEmailNotVerified extends Exception{}

    /**
     * Delegates the sign-in to callFBConnect; only when a user comes back is a full sync started,
     * and welcome templates are added only if startFullSync reports success.
     * FacebookEmailNotVerified passes straight through to the caller.
     */
    public User facebookConnect(FacebookConnection facebookConnection) throws FacebookEmailNotVerified{
        User user = callFBConnect(facebookConnection);
        if (user == null) {
            user = null;
        } else {
            boolean success = SyncManager.startFullSync(context);
            if (success) {
                TemplateController templateController = new TemplateController(context);
                templateController.addWelcomeTemplates();
            }
        }
        return user;
    }
    /**
     * Returns null on a network error, on a failed command that is not the unconfirmed case, on a
     * token parse exception or on a null token; only a parsed token produces a stored user.
     */
    public User callFBConnect(FacebookConnection facebookConnection) throws FacebookEmailNotVerified{
        User user = null;
        // The client ID comes from the app config settings under "api-client-id" and is sent with
        // the Facebook token and id.
        String clientId = AppConfigManager.getAppConfig(context).getSettings().get("api-client-id");
        FacebookConnect command = new FacebookConnect(facebookConnection.getToken(), facebookConnection.getId(), clientId);
        boolean result;
        try {
            result = command.execute(context);
        } catch (IOException e) {
            return user;
        }
        if (!result) {
            if (command.isErrorNotConfirmed()){
                throw new FacebookEmailNotVerified();
            }
        } else {
            TokenParserJson tokenParser = new TokenParserJson(command.getResult());
            Token token = null;
            try {
                token = tokenParser.parse();
            } catch (Exception e) {
                return user;
            }
            if (token != null) {
                if (command.isNewUser()){
                    ChecklistLogger.registered(context, "facebook");
                }
                // A fresh token was just issued, so the bad-credentials flag is set to false; the
                // string labels the caller.
                API.markBadCredentialsFlag(context, false, "UserController.callFBConnect");
                user = User.getInstance(context);
                user.setToken(token);
                // Keeps the Facebook connection on the user alongside the token.
                user.setFacebookConnection(facebookConnection);
                // The reference is replaced with what setUser returns, so the caller gets the
                // stored user.
                user = User.setUser(context, user);
            } else {
                // Logs the raw server result so an unparseable token reply can be inspected later.
                ChecklistLogger.exception(null, new Exception("UserController.callFBConnect-2.we got a null token from parsing:" + command.getResult()));
            }
        }
        return user;
    }

    /**
     * Same flow as facebookConnect: full sync after a successful sign-in, welcome templates only
     * if that sync reports success; every failure returns null with no exception.
     */
    public User googleConnect(String authCode) {
        User user = callGoogleConnect(authCode);
        if (user == null) {
            user = null;
        } else {
            boolean success = SyncManager.startFullSync(context);
            if (success) {
                TemplateController templateController = new TemplateController(context);
                templateController.addWelcomeTemplates();
            }
        }
        return user;
    }
    /**
     * Exchanges the Google auth code and client ID for a token; any failure, including a failed
     * command, returns null with no distinction between causes. Unlike the Facebook path no
     * connection object is attached to the user.
     */
    private User callGoogleConnect(String authCode) {
        User user = null;
        String clientId = AppConfigManager.getAppConfig(context).getSettings().get("api-client-id");
        GoogleConnect command = new GoogleConnect(authCode, clientId);
        boolean result;
        try {
            result = command.execute(context);
        } catch (IOException e) {
            return user;
        }
        if (result) {
            TokenParserJson tokenParser = new TokenParserJson(command.getResult());
            Token token = null;
            try {
                token = tokenParser.parse();
            } catch (Exception e) {
                return user;
            }
            if (token != null) {
                if (command.isNewUser()) {
                    ChecklistLogger.registered(context, "google");
                }
                API.markBadCredentialsFlag(context, false, "UserController.callGoogleConnect");
                user = User.getInstance(context);
                user.setToken(token);
                user = User.setUser(context, user);
            } else {
                ChecklistLogger.exception(null, new Exception("UserController.callFBConnect-2.we got a null token from parsing:" + command.getResult()));
            }
        }
        return user;
    }

    // logout the user (unsubscribe...)
    public boolean logout() {
        // The subscriber ID is read before it is nulled because the Unsubscribe call below still
        // needs it.
        String subscriberId = Globals.getString("SUBSCRIBER_ID", null, this.context);
        Globals.saveString("SUBSCRIBER_ID", null, context);
        Globals.saveString("GCM_TOKEN", null, context);
        Globals.saveString("LAST_CHANGE", null, context);
        if (subscriberId != null) {
            Command command = new Unsubscribe(subscriberId);
            try {
                command.execute(context);
            } catch (BadCredentials | IOException ignore) {}
        }

        // Empties the local command, task, contact, run and run-task tables.
        CommandDAO commandDAO = new CommandDAO();
        commandDAO.deleteAll();

        TaskDAO taskDAO = new TaskDAO();
        taskDAO.deleteAll();

        ContactDAO contactDAO = new ContactDAO();
        contactDAO.deleteAll();

        RunDAO runDAO = new RunDAO();
        runDAO.deleteAll();

        RunTaskDAO runTaskDAO = new RunTaskDAO();
        runTaskDAO.deleteAll();


        User.clearUser(context);
        // The Facebook SDK is initialized first because LoginManager needs an initialized SDK
        // before logOut can run.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        LoginManager.getInstance().logOut();

        RemindersController.removeAllNotifications(this.context);
        // Preferences are wiped before initializeUser, so the fresh user state is not cleared
        // again afterwards.
        Globals.clearAll(context);
        ChecklistApp.initializeUser(context);

        Intent syncIntent = new Intent(context, SyncLatestService.class);
        // Stops the background sync service.
        context.stopService(new Intent(syncIntent));

        // update the widgets. They will get the new data...
        WidgetUpdater.updateWidget(this.context);
        // Widgets are refreshed after the data is cleared so they redraw from the emptied state.
        WidgetUpdater.updateWidgets(this.context);

        // Resets the static advanced-mode value that setAdvanced writes.
        ChecklistBaseFragment.advancedMode = null;
        ChecklistLogger.updateUserDetails(context);

        // Always returns true; no step above reports failure to the caller.
        return true;
    }


    /**
     * With no stored user, the error is logged and a blank User is saved instead. The field gets
     * the "settings." prefix on the server, e.g. "swipe_delete" becomes "settings.swipe_delete".
     * The Globals copy is not touched here.
     */
    public void setSettings(String field, String value, boolean forceSync){
        User user = User.getInstance(this.context);
        if (user == null){
            ChecklistLogger.exception(null, new Exception("UserController.setSettings: got an empty user"));
            user = new User();
        }
        user.setSetting(field, value);
        User.setUser(context, user);
        Command command = new UpdateField("settings." + field, value);
        syncManager.add(command, forceSync);
    }

    /**
     * Stores the key as given on the user and queues no server command. Keys starting with
     * "settings." are also mirrored into Globals, e.g. ("settings.sort_selection", "2") reaches
     * updateSpecialField as ("sort_selection", "2") and saves the integer 2. Always returns true.
     */
    public boolean setFieldExt(String key, String value) {
        User user = User.getInstance(this.context);
        if (user == null) {
            ChecklistLogger.exception(null, new Exception("UserController.setFieldExt: got an empty user"));
            user = new User();
        }
        user.setSetting(key, value);
        User.setUser(context, user);
        if (StringUtils.startsWith(key, "settings.")) {
            updateSpecialField(key.substring("settings.".length()), value);
        }
        return true;
    }

    /**
     * Boolean fields become true only for the exact string "true"; any other value, null included,
     * saves false. Unknown fields are ignored.
     */
    public void updateSpecialField(String field, String value) {
        if ("daily_reminder".equals(field)) {
            Globals.saveBoolean("daily_reminder", "true".equals(value), context);
        } else if ("show_subtasks".equals(field)) {
            Globals.saveBoolean("show_subtasks", "true".equals(value), context);
        } else if ("swipe_delete".equals(field)) {
            Globals.saveBoolean("swipe_delete", "true".equals(value), context);
        } else if ("move_completed".equals(field)) {
            Globals.saveBoolean("move_completed", "true".equals(value), context);
        } else if ("hide_completed".equals(field)) {
            Globals.saveBoolean("hide_completed", "true".equals(value), context);
        } else if ("sort_selection".equals(field)) {
            try {
                // A non-numeric value is ignored and the stored sort selection stays as it was.
                int sortSelection = Integer.parseInt(value);
                Globals.saveInteger("sort_selection", sortSelection, context);
            } catch (Exception ignore) {}
        } else if ("disable_email_reminder".equals(field)) {
            Globals.saveBoolean("disable_email_reminder", "true".equals(value), context);
        } else if ("dailyremindertime".equals(field)) {
            Globals.saveString("dailyremindertime", value, context);
        // mobile settings
        } else if ("android-advanced".equals(field)) {
            // Goes through setAdvanced so the static fragment flag changes along with the
            // preference.
            setAdvanced("true".equals(value));
        }
    }

    /**
     * Returns false on a network error, otherwise the command result.
     */
    public boolean resetPassword(String email) {
        ResetPassword command = new ResetPassword(email);
        boolean result = false;
        try {
            result = command.execute(context);
        } catch (IOException e) {
            return result;
        }
        // Logged whenever the request completed, even when the result is false.
        ChecklistLogger.event(context, "user", "password-resetted", null, null);

        return result;
    }


    //
    // SETTINGS
    //

    /**
     * "move task on completion" option
     */
    public boolean toggleMoveCompleted(){
        // Defaults to true when never saved, so the first toggle turns the option off and returns
        // false.
        boolean checked = Globals.getBoolean("move_completed", true, this.context);
        if (!checked){
            checked = true;
        } else {
            checked = false;
        }
        setMoveCompleted(checked);
        Command command = new UpdateField("settings.move_completed", Boolean.toString(checked));
        syncManager.add(command);
        return checked;
    }

    public void setMoveCompleted(boolean checked){
        Globals.saveBoolean("move_completed", checked, this.context);
    }

    /**
     * "show subtasks" option
     */
    public boolean toggleShowSubtasks(){
        // Defaults to false, so the first toggle turns subtasks on.
        boolean checked = Globals.getBoolean("show_subtasks", false, this.context);
        if (!checked){
            checked = true;
        } else {
            checked = false;
        }
        setShowSubtasks(checked);
        Command command = new UpdateField("settings.show_subtasks", Boolean.toString(checked));
        syncManager.add(command);
        return checked;
    }

    public void setShowSubtasks(boolean checked){
        Globals.saveBoolean("show_subtasks", checked, this.context);
    }

    /**
     * "advanced menu" option
     */
    public boolean toggleAdvanced(){
        boolean checked = Globals.getBoolean("android-advanced", false, this.context);
        if (!checked){
            checked = true;
        } else {
            checked = false;
        }
        setAdvanced(checked);
        Command command = new UpdateField("settings.android-advanced", Boolean.toString(checked));
        syncManager.add(command);
        return checked;
    }

    /**
     * Also writes the static flag on ChecklistBaseFragment so fragments see the change at once.
     */
    public void setAdvanced(boolean checked){
        Globals.saveBoolean("android-advanced", checked, this.context);
        ChecklistBaseFragment.advancedMode = checked;
    }

    /**
     * "swipe to delete"
     */
    public boolean toggleSwipeDelete(){
        // Defaults to true, like move_completed.
        boolean checked = Globals.getBoolean("swipe_delete", true, this.context);
        if (!checked){
            checked = true;
        } else {
            checked = false;
        }
        setSwipeDelete(checked);
        Command command = new UpdateField("settings.swipe_delete", Boolean.toString(checked));
        syncManager.add(command);
        return checked;
    }

    public void setSwipeDelete(boolean checked){
        Globals.saveBoolean("swipe_delete", checked, this.context);
    }

    /**
     * "daily reminder"
     */
    public boolean toggleDailyReminder(){
        // Defaults to false; setDailyReminder then schedules or cancels the alarm to match.
        boolean checked = Globals.getBoolean("daily_reminder", false, this.context);
        if (!checked){
            checked = true;
        } else {
            checked = false;
        }
        setDailyReminder(checked);
        Command command = new UpdateField("settings.daily_reminder", Boolean.toString(checked));
        syncManager.add(command);
        return checked;
    }

    /**
     * Re-applies the alarm from the stored flag without changing it, and returns that flag.
     */
    public boolean registerDailyReminder(){
        boolean checked = Globals.getBoolean("daily_reminder", false, this.context);
        RemindersController.setDailyReminderAlarm(this.context, checked);
        return checked;
    }

    public void setDailyReminder(boolean checked){
        Globals.saveBoolean("daily_reminder", checked, this.context);
        // The alarm is set or cleared in the same step so it always follows the saved flag.
        RemindersController.setDailyReminderAlarm(this.context, checked);
    }

    /**
     * "disable email reminder" option
     */
    public boolean toggleDisableEmailReminder(){
        // This option lives in the User's settings, not in Globals. A missing or non-"true" value
        // becomes true, "true" becomes false; with no stored user nothing is saved or queued and
        // false is returned.
        boolean checked = false;
        User user = User.getInstance(this.context);
        if (user != null){
            if (!StringUtils.equals("true", user.getSetting("disable_email_reminder"))){
                checked = true;
            }
            user.setSetting("disable_email_reminder", checked ? "true" : "false");
            User.setUser(this.context, user);

            Command command = new UpdateField("settings.disable_email_reminder", Boolean.toString(checked));
            syncManager.add(command);
        }
        return checked;
    }

    /**
     * The alarm is re-set with the current daily_reminder flag so a scheduled reminder picks up
     * the new time.
     */
    public void setDefaultNotificationTime(String value){
        Globals.saveString("dailyremindertime", value, this.context);
        boolean checked = Globals.getBoolean("daily_reminder", false, this.context);
        RemindersController.setDailyReminderAlarm(this.context, checked);
        Command command = new UpdateField("settings.dailyremindertime", value);
        syncManager.add(command);
    }

    /**
     * Falls back to the config's "default-notification-time", then to "09:00" if that is empty or
     * the config is missing. The fallback is then saved through setDefaultNotificationTime, so the
     * first call also re-sets the alarm and queues a server update.
     */
    public String getDefaultNotificationTime() {
        String defaultNotificationTime = Globals.getString("dailyremindertime", null, context);
        if (defaultNotificationTime == null) {
            AppConfig appConfig = AppConfigManager.getAppConfig(context);
            if (appConfig != null) {
                defaultNotificationTime = appConfig.getSettings().get("default-notification-time");
            }
            if (StringUtils.isEmpty(defaultNotificationTime)) {
                defaultNotificationTime = "09:00";
            }
            setDefaultNotificationTime(defaultNotificationTime);
        }
        return defaultNotificationTime;
    }

    /**
     * Changes the given calendar in place and returns it. An unparseable stored time falls back to
     * "09:00"; if even that fails the calendar is returned unchanged. Only hour and minute are
     * copied, e.g. a time read as 18:30 sets 18:30:00, and the date part is kept.
     */
    public Calendar updateWithDefaultNotificationTime(Calendar cal) {
        String time = getDefaultNotificationTime();
        Date deadlineTime;
        try {
            deadlineTime = RemindersController.taskTimeFormatter.parse(time);
        } catch (ParseException e) {
            try {
                deadlineTime = RemindersController.taskTimeFormatter.parse("09:00");
            } catch (ParseException e1) {
                // should never happen!
                return cal;
            }
        }
        // A calendar is used only to pull hour and minute out of the parsed Date.
        Calendar defaultNotificationTime = GregorianCalendar.getInstance();
        defaultNotificationTime.setTime(deadlineTime);

        int hours = defaultNotificationTime.get(Calendar.HOUR_OF_DAY);
        int minutes = defaultNotificationTime.get(Calendar.MINUTE);

        // so we use this date
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        // Seconds are zeroed; milliseconds are not touched.
        cal.set(Calendar.SECOND, 0);

        return cal;
    }

    /**
     * we update the value of move_completed option
     */
    public boolean updateMoveCompleted(boolean isMoveCompleted){
        // Acts only when the value differs from the stored one (default true), so an unchanged
        // value queues no command; returns the value now in effect.
        boolean result = Globals.getBoolean("move_completed", true, context);
        if (result != isMoveCompleted){
            setMoveCompleted(isMoveCompleted);
            Command command = new UpdateField("settings.move_completed", Boolean.toString(isMoveCompleted));
            syncManager.add(command);
            result = isMoveCompleted;
        }
        return result;
    }

    /**
     * we update the value of hide completed option
     */
    public boolean updateHideCompleted(boolean isHideCompleted){
        // Same rule as updateMoveCompleted, with a stored default of false.
        boolean result = Globals.getBoolean("hide_completed", false, context);
        if (result != isHideCompleted){
            setHideCompleted(isHideCompleted);
            Command command = new UpdateField("settings.hide_completed", Boolean.toString(isHideCompleted));
            syncManager.add(command);
            result = isHideCompleted;
        }
        return result;
    }

    public void setHideCompleted(boolean value){
        Globals.saveBoolean("hide_completed", value, this.context);
    }

    /**
     * we update the value of sort_selection option
     */
    public int updateSortSelection(int sortSelection){
        // Same rule with a stored default of 0; saves directly through Globals, as no setter
        // exists for this key.
        int result = Globals.getInteger("sort_selection", 0, context);
        if (result != sortSelection){
            Globals.saveInteger("sort_selection", sortSelection, context);
            Command command = new UpdateField("settings.sort_selection", Integer.toString(sortSelection));
            syncManager.add(command);
            result = sortSelection;
        }
        return result;
    }

}
