/*
 * Callback told when a custom tabs service client connects or disconnects.
 */
package com.norrilia.android.customTabs;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
