/*
 * Opens a link in the custom tab of the first installed browser that offers the custom-tabs
 * service, or passes it to the caller's fallback when none does. openCustomTab works without any
 * binding. bindCustomTabsService and unbindCustomTabsService are a separate pair, and the client
 * and connection fields track whether a binding is live.
 */
package com.norrilia.android.customTabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsServiceConnection;

/**
 * Opens links in a browser's custom tab, or hands them to a fallback when no installed browser
 * offers custom tabs. Screens that open many links bind the custom-tabs service while started.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {

    /**
     * Opens the link somewhere else when custom tabs cannot be used.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;

    /**
     * With no suitable browser and no fallback the link is not opened at all; otherwise the intent
     * is pinned to the browser found, so it goes to the app that has the service.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = getCustomTabsPackage(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public void bindCustomTabsService(Activity activity) {
        // Either field being set means a binding already exists, so calling this again does not
        // bind twice.
        if (client != null || connection != null) {
            return;
        }
        String packageName = getCustomTabsPackage(activity);
        if (packageName == null) {
            return;
        }
        CustomTabsServiceConnection newConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
                CustomTabActivityHelper.this.onServiceConnected(customTabsClient);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                CustomTabActivityHelper.this.onServiceDisconnected();
            }
        };
        // connection is kept only when binding succeeded, so after a failed bind, unbind has
        // nothing to do and a later bind can try again.
        if (CustomTabsClient.bindCustomTabsService(activity, packageName, newConnection)) {
            connection = newConnection;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        activity.unbindService(connection);
        // Both fields are cleared so that the next bindCustomTabsService call binds again.
        connection = null;
        client = null;
    }

    @Override
    public void onServiceConnected(CustomTabsClient customTabsClient) {
        client = customTabsClient;
        // Asks the browser to warm up as soon as the client arrives; 0 passes no flags.
        client.warmup(0L);
    }

    @Override
    public void onServiceDisconnected() {
        // connection stays set, so unbind still releases the binding and bind still refuses to
        // bind a second time.
        client = null;
    }

    /**
     * The first browser that handles web links and also offers the custom-tabs service, or null.
     */
    static String getCustomTabsPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        // Lists the apps that view web links, in the package manager's order, and returns the
        // first whose package also resolves the custom-tabs connection service.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        for (ResolveInfo info : pm.queryIntentActivities(browse, 0)) {
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            service.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }
}
