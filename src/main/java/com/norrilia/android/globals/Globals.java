/*
 * Holds the app's shared preference keys, bundle keys, a request code and the smart-list category
 * numbers, with static helpers that read and write typed values by key. All helpers work on the
 * single preferences file named by APP_PREFS, so a key written by one part of the app is visible
 * to every other part. The theme number is also kept in the static sTheme cache. setThemeNumber
 * updates both the stored value and the cache. getThemeNumber tries the cache first, then the
 * stored value, then the app config's theme-default setting, and finally THEME1.
 */
package com.norrilia.android.globals;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrilia.android.config.AppConfigManager;

public class Globals {

    public static final String USERNAME = "username";
    public static final String THEME = "THEME";    // user settings
    public static final String DAILY_REMINDER = "daily_reminder";
    public static final String GOTO_PAGE = "GOTO_PAGE";
    public static final String DEFAULT_NOTIFICATION_TIME = "dailyremindertime";
    public static final String LAST_PAGE = "LAST_PAGE";
    public static final String UPDATE_WIDGET = "UPDATE_WIDGET";
    public static final String USER = "USER";
    public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
    public static final String BAD_CREDENTIALS_TRAIL = "BAD_CREDENTIALS_TRAIL";
    public static final String TOUR_SEEN = "tour_seen";
    public static final String APP_OPENED = "APP_OPENED";
    public static final String HIDE_COMPLETED = "hide_completed";
    public static final String SWIPE_DELETE = "swipe_delete";
    public static final String SHOW_SUBTASKS = "show_subtasks";
    public static final String MOVE_COMPLETED = "move_completed";
    public static final String RECENT_TASKS = "recent_tasks";
    public static final String SORT_SELECTION = "sort_selection";
    public static final String DISABLE_EMAIL_REMINDER = "disable_email_reminder";    // user settings
    public static final String SUBSCRIBER_ID = "SUBSCRIBER_ID";
    public static final String APP_PREFS = "app_preferences";
    public final static String ADVANCED = "android-advanced";
    public static final int INVALID = -1;
    public static final String ERROR = "error";
    public final static String ERROR_DETAILS = "error_details";
    public final static String UPLOAD_URI = "UPLOAD_URI";
    public static final String UPLOAD_TASK = "UPLOAD_TASK";
    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String WELCOME_CREATED = "WELCOME_CREATED";
    public static final int SHOW_SUBTASKS_REQUEST = 4444;
    public static final String LAST_CHANGE = "LAST_CHANGE";
    public static final String FEEDBACK_COUNTER = "FEEDBACK_COUNTER";
    public static final String FEEDBACK_CURRENT_THRESHOLD = "FEEDBACK_CURRENT_THRESHOLD";
    public static final String FEEDBACK_NEVER = "FEEDBACK_NEVER";
    public static final String CONTACTS_COUNTER = "CONTACTS_COUNTER";
    public static final String PENDING_CONTACTS_COUNTER = "PENDING_CONTACTS";
    public static final String SKIPPED = "SKIPPED";
    public static final String SKIPPED_TIMES = "SKIPPED_TIMES";
    public static final String SHARE_HINT_NEVER = "SHARE_HINT_NEVER";
    public static final String CONFIG_LAST_LOADED_TIME = "config_last_loaded_time";

    /**
     * Smart-list category numbers, passed as SmartlistFragment's CATEGORY_ID. Because IMPORTANT is
     * 0, it is also what an absent int key reads as when 0 is the default.
     */
    public static final int IMPORTANT = 0;
    public static final int TODAY = 1;
    public static final int THIS_WEEK = 2;
    public static final int RECENT = 3;
    public static final int MY_CHECKLIST = 4;
    public static final int PENDING_CONTACTS = 5;
    /**
     * new Integer creates objects distinct from autoboxed values, so compare these with equals,
     * not ==; for example, THEME1 == Integer.valueOf(1) is false.
     */
    public static final Integer THEME1 = new Integer(1);
    public static final Integer THEME2 = new Integer(2);
    /**
     * Process-wide cache of the theme number. Null means not yet resolved, and only setThemeNumber
     * and getThemeNumber read or write it.
     */
    private static Integer sTheme = null;

    // preferences

    public static boolean saveString(String key, String value, Context context) {
        boolean result = false;
        // Every helper opens the same file with MODE_PRIVATE and uses commit(). That write is
        // synchronous, and the helper returns whether it succeeded.
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        // If no editor is available, nothing is written and the method returns false.
        if (prefEditor != null) {
            prefEditor.putString(key, value);
            result = prefEditor.commit();
        }
        return result;
    }

    public static String getString(String key, String defaultValue,
                                   Context context) {
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent. The SharedPreferences getters throw
        // ClassCastException when the key was stored with a different type, so each key must
        // always be written and read through the same typed pair.
        return settings.getString(key, defaultValue);
    }

    public static boolean saveInteger(String key, int value, Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.putInt(key, value);
            result = prefEditor.commit();
        }
        return result;
    }

    /**
     * getThemeNumber passes -1 as the default so it can tell that no theme has been stored.
     */
    public static int getInteger(String key, int defaultValue, Context context) {
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static boolean saveFloat(String key, float value, Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.putFloat(key, value);
            result = prefEditor.commit();
        }
        return result;
    }

    public static float getFloat(String key, float defaultValue, Context context) {
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        return settings.getFloat(key, defaultValue);
    }

    public static boolean saveLong(String key, long value, Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.putLong(key, value);
            result = prefEditor.commit();
        }
        return result;
    }

    public static long getLong(String key, long defaultValue, Context context) {
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public static boolean saveBoolean(String key, boolean value, Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.putBoolean(key, value);
            result = prefEditor.commit();
        }
        return result;
    }

    /**
     * After removal, every getter returns its caller's default for this key.
     */
    public static boolean delete(String key, Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.remove(key);
            result = prefEditor.commit();
        }
        return result;
    }

    public static boolean getBoolean(String key, boolean defaultValue,
                                     Context context) {
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Removes every key in the file, THEME included. sTheme is left unchanged, so getThemeNumber
     * keeps returning the earlier theme within this process.
     */
    public static boolean clearAll(Context context) {
        boolean result = false;
        SharedPreferences settings = context
                .getSharedPreferences(Globals.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();

        if (prefEditor != null) {
            prefEditor.clear();
            result = prefEditor.commit();
        }
        return result;
    }

    /**
     * theme is unboxed for saveInteger, so a null argument throws NullPointerException before the
     * cache is touched. The preference is written before the cache.
     */
    public static void setThemeNumber(Context context, Integer theme) {
        saveInteger(THEME, theme, context);
        sTheme = theme;
    }

    /**
     * Example: with nothing cached or stored and theme-default set to "2", the result is 2, and it
     * is cached in sTheme. A stored value of 1 is returned and cached without consulting the
     * config.
     */
    public static Integer getThemeNumber(Context context) {
        Integer theme;

        if (sTheme != null) {
            theme = sTheme;
        } else {
            theme = getInteger(THEME, -1, context);

            // -1 is the "nothing stored" marker, so a stored -1 is treated as unset too.
            if (theme != -1) {
                sTheme = theme;
            } else {
                String sInt = AppConfigManager.getAppConfig(context).getSetting("theme-default");

                // When parseInt rejects the setting, null included, THEME1 is returned but not
                // cached, so the next call repeats the whole lookup.
                try {
                    Integer result = Integer.parseInt(sInt);

                    if (result != null) {
                        sTheme = result;
                        theme = result;
                        return theme;
                    }
                } catch (Exception e) {
                    theme = THEME1;
                }
            }
        }
        return theme;
    }

}
