/*
 * Sets the language and the stored theme on every screen before its views exist, then gives the
 * screens, fragments and adapters one place to find the toolbar, tint icons from theme attributes,
 * show dialogs and toasts, and move to the dashboard or the login screen. Tinting always goes
 * through getColorFilter, so the colours follow whichever theme onCreate applied. The toolbar
 * field is filled lazily by getToolbar or setNavigationIcon, or assigned directly by a subclass.
 * The pd field is left to subclasses, which store the dialog returned by showProgressDialog and
 * dismiss it when their background work ends.
 */
package com.norrilia.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;

import java.util.Locale;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Base of every screen: applies the chosen theme and language, and holds the toolbar, dialog,
 * toast, tint and navigation helpers the screens, fragments and adapters share.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The device country, read once before any screen replaces the default locale with the user
     * language (which carries no country).
     */
    public static String originalCountry = Locale.getDefault().getCountry();

    /**
     * Null until a subclass assigns it, getToolbar finds it in the layout, or setNavigationIcon
     * receives it.
     */
    protected Toolbar toolbar;
    /**
     * The simple class name of the running screen, such as "BrowseTemplates", set in onCreate.
     */
    public String activityName;
    /**
     * Set for every screen; Home, Login and Register replace it with one that has a listener.
     */
    public LoginController loginController;
    /**
     * Never set here: subclasses store the result of showProgressDialog in it, and their tasks
     * dismiss it and null it when they finish.
     */
    public ProgressDialog pd;
    /**
     * The onboarding prompt on screen, null when none is showing.
     */
    public MaterialTapTargetPrompt hintPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate, so any view inflated afterwards
        // (by setContentView in a subclass) uses the new locale and the chosen theme; setTheme has
        // no effect on views that already exist.
        applyLanguage();
        setTheme(getThemeResource(Globals.getThemeNumber(this)));
        super.onCreate(savedInstanceState);
        // Used as a readable name for the screen, with no package, for example "Copy".
        activityName = getClass().getSimpleName();
        // No listener is given here; screens that must react to login results build their own
        // controller.
        loginController = new LoginController(this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, after the framework's own onStart.
        ChecklistLogger.onStart(this);
    }

    /**
     * Theme numbers 1 to 6 as stored by Settings; anything else gets the first theme.
     */
    private int getThemeResource(Integer theme) {
        // Needed because switching on a null Integer would throw when it is unboxed; a screen with
        // no stored theme gets the first one. For example, 4 gives ChecklistTheme4, while 0 or 7
        // falls to the default.
        if (theme == null) {
            return R.style.ChecklistTheme1;
        }
        switch (theme) {
            case 2:
                return R.style.ChecklistTheme2;
            case 3:
                return R.style.ChecklistTheme3;
            case 4:
                return R.style.ChecklistTheme4;
            case 5:
                return R.style.ChecklistTheme5;
            case 6:
                return R.style.ChecklistTheme6;
            default:
                return R.style.ChecklistTheme1;
        }
    }

    @SuppressWarnings("deprecation")
    private void applyLanguage() {
        // The locale carries only a language, so its country is empty; originalCountry keeps the
        // device country from before this call.
        Locale locale = new Locale(User.getUserLanguage(this));
        Locale.setDefault(locale);
        // Both the screen's and the application's resources are updated, so strings read through
        // the application context match the chosen language too.
        Resources[] all = {getResources(), getApplicationContext().getResources()};
        for (Resources resources : all) {
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /* Toolbar */

    public Toolbar getToolbar() {
        // Looked up once and cached; stays null if the layout has no view with the toolbar id.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    public void setNavigationIcon(Toolbar toolbar) {
        // Screens that declare their own toolbar field still get it back from getToolbar.
        if (this.toolbar == null) {
            this.toolbar = toolbar;
        }
        // The icon is rebuilt on each call so it takes the colour of the current theme.
        toolbar.setNavigationIcon(getNavigationIcon());
    }

    public Drawable getNavigationIcon() {
        // mutate() gives this drawable its own state, so the colour filter does not change other
        // places that load the same back arrow.
        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material).mutate();
        icon.setColorFilter(getColorFilter(R.attr.colorIcons), PorterDuff.Mode.SRC_IN);
        return icon;
    }

    /* Transitions */

    public void transitionInto() {
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void transitionBack() {
        overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
    }

    /* Tints */

    public int getColorFilter(int attrib) {
        // Resolves a theme attribute, following references, to the value it stands for; the caller
        // must pass an attribute that holds a colour.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attrib, typedValue, true);
        return typedValue.data;
    }

    public void tint(ImageView image, int attrib) {
        image.setColorFilter(getColorFilter(attrib), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Icons get the icon colour; checked items get the accent colour. Submenus are tinted too.
     */
    public void tintMenu(Menu menu, int iconAttrib, int accentAttrib) {
        // Both colours are resolved once per menu level; nested submenus resolve them again
        // through the recursive call.
        int iconColor = getColorFilter(iconAttrib);
        int accentColor = getColorFilter(accentAttrib);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // Mutated first so tinting one menu's icon does not recolour the same icon shown
                // elsewhere.
                icon.mutate();
                icon.setColorFilter(item.isChecked() ? accentColor : iconColor, PorterDuff.Mode.SRC_IN);
            }
            if (item.hasSubMenu()) {
                tintMenu(item.getSubMenu(), iconAttrib, accentAttrib);
            }
        }
    }

    /**
     * Tints with a colour taken from the current theme, so the result changes when the theme does.
     */
    public Drawable getTintedDrawable(Resources res, int drawableRes, int attrib) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableRes).mutate();
        drawable.setColorFilter(getColorFilter(attrib), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Uses a fixed colour resource instead of a theme attribute, so the colour is the same in
     * every theme.
     */
    public Drawable getColorDrawable(Resources res, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableRes).mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /* Dialogs and toasts */

    public ProgressDialog showProgressDialog(int msgRes) {
        // Not cancelable, so Back cannot close it; the caller must dismiss the returned dialog
        // once its work is done.
        ProgressDialog dialog = new ProgressDialog(this, R.style.ChecklistDialogStyle);
        dialog.setMessage(getString(msgRes));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public void showDialog(int titleRes, int msgRes, int buttonRes) {
        showDialog(getString(titleRes), getString(msgRes), getString(buttonRes));
    }

    /**
     * The only button just closes the dialog; nothing else runs after it.
     */
    public void showDialog(String title, String msg, String button) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String text) {
        // Always uses the long toast duration.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * For jobs that need an account: offers to log in or create one.
     */
    public void showUnsupportedOperationDialog() {
        // Cancel has no listener, so it only closes the dialog and the user stays on this screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_accountNeeded_title)
                .setMessage(R.string.common_accountNeeded_message)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No email is passed, so the login screen opens without a prefilled
                        // address.
                        goToHome(null);
                    }
                })
                .create().show();
    }

    /**
     * The stored credentials were refused: offers to log in again with the same email.
     */
    public void showLoggedOutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_loggedOut_title)
                .setMessage(R.string.common_loggedOut_message)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The email comes from the saved username; it is null when none was
                        // stored.
                        goToHome(Globals.getString(Globals.USERNAME, null, BaseActivity.this));
                    }
                })
                .create().show();
    }

    /* Navigation */

    public void openDashboard() {
        // Clearing the task leaves the dashboard as the only screen, so Back from it leaves the
        // app instead of returning here.
        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // Called after startActivity and finish so the custom animation replaces the default one
        // for this switch.
        transitionInto();
    }

    /**
     * Opens the login screen. The skip is cleared, or Home would send a user who skipped login
     * straight back to the dashboard.
     */
    public void goToHome(String email) {
        Globals.saveBoolean(Globals.SKIPPED, false, this);
        Intent intent = new Intent(this, Home.class);
        intent.putExtra(Home.USER_EMAIL, email);
        startActivity(intent);
        finish();
        transitionInto();
    }

    /**
     * Opens the checklist in the dashboard; with clear, the dashboard starts a fresh task.
     */
    public void navigateToTask(long checklistId, boolean clear) {
        // Without clear, the dashboard opens on top of the screens already in the back stack.
        Intent intent = new Intent(this, Main.class);
        if (clear) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The checklist id goes as a long, with the main type telling the dashboard to show a
        // checklist.
        intent.putExtra(Main.EXTRA_DESTINATION, checklistId);
        intent.putExtra(Main.EXTRA_MAIN_TYPE, Main.MAIN_TYPE_CHECKLIST);
        startActivity(intent);
        finish();
        transitionInto();
    }

    /**
     * Hands plain text to any app that accepts a share, with the subject also used as the chooser
     * title.
     */
    public void sendTo(String body, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, subject));
    }
}
