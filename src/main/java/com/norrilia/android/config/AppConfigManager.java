package com.norrilia.android.config;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.api.API;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds the app configuration. It comes from the copy last fetched from config-location, or else
 * from the one bundled in res/raw/config.xml. A fetch runs in the background once
 * config-update-interval seconds have passed since the last successful one; a failed fetch keeps
 * the configuration in use.
 */
public class AppConfigManager {

    /**
     * Preference key of the configuration XML last fetched from config-location.
     */
    private static final String CONFIG_XML = "config_xml";

    private static AppConfig appConfig = null;

    /**
     * Returns true when a valid configuration is loaded.
     */
    public static boolean syncConfigurations(Context context) {
        AppConfig config = parse(Globals.getString(CONFIG_XML, null, context));
        if (config == null) {
            config = parse(readBundled(context));
        }
        if (config == null) {
            return false;
        }
        setAppConfig(config);
        refreshIfDue(context.getApplicationContext(), config);
        return true;
    }

    /**
     * Never null: before syncConfigurations has run, the bundled configuration is loaded.
     */
    public static synchronized AppConfig getAppConfig(Context context) {
        if (appConfig == null) {
            appConfig = parse(readBundled(context != null ? context : ChecklistApp.getAppContext()));
        }
        // Without any context yet, an empty configuration stands in until one can be read.
        return appConfig != null ? appConfig : parse("<configuration></configuration>");
    }

    private static synchronized void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    private static void refreshIfDue(final Context context, AppConfig config) {
        final String location = config.getSetting(config.getDebugPrefix() + AppConfig.CONFIG_LOCATION);
        if (StringUtils.isEmpty(location)) {
            return;
        }
        long interval = 0;
        try {
            interval = Long.parseLong(config.getSetting(AppConfig.CONFIG_UPDATE_INTERVAL)) * 1000L;
        } catch (Exception e) {
            // A missing or bad interval refreshes at every start.
        }
        long lastLoaded = Globals.getLong(Globals.CONFIG_LAST_LOADED_TIME, 0L, context);
        if (System.currentTimeMillis() - lastLoaded < interval) {
            return;
        }
        // The fetch must not run on the main thread, where syncConfigurations is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xml = new API(context).loadRemote(location);
                AppConfig remote = parse(xml);
                if (remote == null) {
                    Log.w("AppConfigManager", "Could not refresh the configuration from " + location);
                    return;
                }
                Globals.saveString(CONFIG_XML, xml, context);
                Globals.saveLong(Globals.CONFIG_LAST_LOADED_TIME, System.currentTimeMillis(), context);
                setAppConfig(remote);
            }
        }, "AppConfigRefresh").start();
    }

    private static AppConfig parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return new AppConfig(xml);
        } catch (Exception e) {
            Log.e("AppConfigManager", "" + e.getMessage());
            return null;
        }
    }

    private static String readBundled(Context context) {
        if (context == null) {
            return null;
        }
        try {
            InputStream in = context.getResources().openRawResource(R.raw.config);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("AppConfigManager", "Could not read the bundled configuration:" + e.getMessage());
            return null;
        }
    }
}
